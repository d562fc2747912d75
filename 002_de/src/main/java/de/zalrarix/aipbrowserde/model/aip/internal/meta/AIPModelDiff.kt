/*
 * Compares an old and a new list of page metadata by page id and classifies each page as created,
 * deleted or updated, together with an action for its geo reference. exportPageDiffs calls
 * pageDiffs, writes the result as CSV and returns it. pageDiffs indexes both lists and the geo
 * references by id, then calls pageDiff once for each id. The result lists new-list pages first
 * and then the pages found only in the old list.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString

fun pageDiffs(
    newPagesList: List<PageMetadata>,
    oldPagesList: List<PageMetadata>,
    allAIPPageGeoReferences: List<AIPPageGeoReference>,
    isDirectAerodromePage: (String) -> Boolean,
): List<PageDiffs> {
    // associateBy keeps the last entry for a repeated id, so duplicate ids in any input collapse
    // to one page or one geo reference.
    val oldPagesMap = oldPagesList.associateBy { it.id }

    val newPagesMap = newPagesList.associateBy { it.id }

    val allAIPPageGeoReferencesMap = allAIPPageGeoReferences.associateBy { it.info.permPageId }

    val pageDiffs = mutableListOf<PageDiffs>()
    // This first pass yields created and updated pages; pageDiff returns null for unchanged pages,
    // and those are dropped.
    newPagesMap.forEach { (id, newPage) ->
        val oldPage = oldPagesMap[id]
        val oldGeoRef = allAIPPageGeoReferencesMap[id]
        pageDiff(isDirectAerodromePage, newPage, oldPage, oldGeoRef)?.let { pageDiffs.add(it) }
    }
    // pages that only exist in the old list have been deleted
    oldPagesMap.forEach { (id, oldPage) ->
        val newPage = newPagesMap[id]
        val oldGeoRef = allAIPPageGeoReferencesMap[id]
        // Pages present in both lists were already handled in the first pass, so only old-only ids
        // go through pageDiff again.
        if (newPage == null) {
            pageDiff(isDirectAerodromePage, newPage, oldPage, oldGeoRef)?.let { pageDiffs.add(it) }
        }
    }
    return pageDiffs
}

fun exportPageDiffs(
    diffFile: Path,
    newCoreModelMetadata: CoreModelMetadata,
    oldCoreModelMetadata: CoreModelMetadata,
    auxModelMetadata: AuxModelMetadata,
    isDirectAerodromePage: (String) -> Boolean,
): List<PageDiffs> {
    val pageDiffs = pageDiffs(
        newCoreModelMetadata.pages,
        oldCoreModelMetadata.pages,
        auxModelMetadata.pageGeoInfos,
        isDirectAerodromePage,
    )
    SystemFileSystem.sink(diffFile).buffered().use {
        // CSV write header
        it.writeString("id,headline,modifIsoDate[P],changeType,modifIsoDate[G],geoInfoAction\n")
        pageDiffs.forEach { diff ->
            val id = diff.id
            // A headline containing a comma, quote, CR or LF is wrapped in quotes with inner
            // quotes doubled, so a,"b" becomes "a,""b""".
            val headline = (diff.newPage?.headline ?: diff.oldPage?.headline).toString()
                .let { h -> if (h.any { c -> c in ",\"\r\n" }) "\"" + h.replace("\"", "\"\"") + "\"" else h }
            val date = diff.newPage?.modifIsoDate ?: diff.oldPage?.modifIsoDate
            val type = diff.changeType
            // The geo date column is left empty when the page has no geo reference.
            val geo = diff.geoRefs?.info?.modifIsoDate ?: ""
            val geoAction = diff.geoRefAction
            // NONE is written as an empty field, not as its name.
            it.writeString("$id,$headline,$date,$type,$geo,${if (geoAction != GeoRefAction.NONE) geoAction else ""}\n")
        }
    }
    return pageDiffs
}

private fun pageDiff(
    isDirectAerodromePage: (String) -> Boolean,
    newPage: PageMetadata?,
    oldPage: PageMetadata?,
    geoRef: AIPPageGeoReference?,
): PageDiffs? =
    when {
        oldPage == null && newPage != null -> { // created page
            PageDiffs(
                PageChangeType.CREATED,
                when {
                    // A new page without a geo reference is flagged CHECK only if the predicate
                    // marks it as a direct aerodrome page. A new page with an existing geo
                    // reference gets UPDATE.
                    geoRef == null ->
                        if (isDirectAerodromePage(newPage.id)) GeoRefAction.CHECK else GeoRefAction.NONE

                    else -> GeoRefAction.UPDATE
                },
                newPage.id,
                oldPage,
                newPage,
                geoRef,
            )
        }
        oldPage != null && newPage == null -> { // deleted page
            PageDiffs(
                PageChangeType.DELETED,
                when {
                    geoRef == null -> GeoRefAction.NONE
                    else -> GeoRefAction.DELETE
                },
                oldPage.id,
                oldPage,
                newPage,
                geoRef,
            )
        }
        oldPage != null && newPage != null -> {
            // Throws IllegalArgumentException if the ids differ; pageDiffs looks up both pages by
            // the same id.
            require(oldPage.id == newPage.id)
            when {
                // Only headline and modifIsoDate count as changes; a difference in any other field
                // yields no diff.
                oldPage.headline == newPage.headline && oldPage.modifIsoDate == newPage.modifIsoDate -> { // no changes
                    null
                }
                else -> {
                    PageDiffs(
                        PageChangeType.UPDATED,
                        when {
                            geoRef == null -> GeoRefAction.NONE
                            else -> GeoRefAction.UPDATE
                        },
                        newPage.id,
                        oldPage,
                        newPage,
                        geoRef,
                    )
                }
            }
        }

        else -> {
            // Both pages null gives no diff.
            null
        }
    }
