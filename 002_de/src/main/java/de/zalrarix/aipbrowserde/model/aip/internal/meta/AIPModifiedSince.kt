/*
 * Collects the pages modified on or after a given day, optionally narrowed to aerodrome or chart
 * pages, and writes them as delimited text. pagesModifiedSince walks every reference of the model,
 * skips folders, and resolves each page reference to its extended metadata. Results are keyed by
 * page id, so a page reached through several references appears once. exportPagesModifiedSince
 * writes a header and one line per collected page, separated by sepChar.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.datetime.LocalDate
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString

fun AIPMetaModel.pagesModifiedSince(modifiedSince: LocalDate, pageTypeSelector: PageTypeSelector = PageTypeSelector.AllPages): List<ExtendedPageMetadata> {
    val result = mutableMapOf<String, ExtendedPageMetadata>()
    // ISO dates compare correctly as strings
    val theDate = modifiedSince.toString()
    visitAllReferences { reference, _ ->
        when {
            !reference.isFolder -> {
                // The cast throws ClassCastException if a non-folder reference resolves to
                // anything other than ExtendedPageMetadata.
                val extendedPage = extendedMetadataByReferenceId(reference.refId) as ExtendedPageMetadata
                val pageId = extendedPage.corePageMetadata.id

                if (extendedPage.corePageMetadata.modifIsoDate >= theDate) {
                    when (pageTypeSelector) {
                        PageTypeSelector.AllPages -> {
                            result[pageId] = extendedPage
                        }
                        PageTypeSelector.AerodromePages -> {
                            // Aerodrome filtering asks the model about the reference id, while the
                            // export column reads the page's own isAerodromePage flag.
                            if (isAerodromePage(reference.refId)) {
                                result[pageId] = extendedPage
                            }
                        }
                        PageTypeSelector.ChartPages -> {
                            // A chart page is one that carries a page geo reference.
                            if (extendedPage.pageGeoReference != null) {
                                result[pageId] = extendedPage
                            }
                        }
                    }
                }
            }
        else -> {}
        }
    }
    // mutableMapOf keeps insertion order, so pages come out in the order each id was first
    // visited.
    return result.values.toList()
}

fun AIPMetaModel.exportPagesModifiedSince(
    modFile: Path,
    modifiedSince: LocalDate,
    pageTypeSelector: PageTypeSelector = PageTypeSelector.AllPages,
    sepChar: Char = '|',
) {
    val pageModifications = pagesModifiedSince(modifiedSince, pageTypeSelector)
    SystemFileSystem.sink(modFile).buffered().use {
        // CSV write header
        it.writeString("headline$sepChar" +
            "modifIsoDate$sepChar" +
            "isAerodromePage$sepChar" +
            "isChartPage\n")
        pageModifications.forEach { page ->
            val headline = page.corePageMetadata.headline
            val date = page.corePageMetadata.modifIsoDate
            val isAerodromePage = page.isAerodromePage
            val isChartPage = page.pageGeoReference != null
            // The boolean columns are written as true or false.
            it.writeString("$headline$sepChar$date$sepChar$isAerodromePage$sepChar$isChartPage\n")
        }
    }
}
