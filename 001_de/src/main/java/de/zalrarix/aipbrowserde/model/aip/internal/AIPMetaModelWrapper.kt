/*
 * Wraps one metadata model, built from a core and an auxiliary metadata file, and offers read-only
 * lookups by page id or reference id. Page image metadata comes from an id-keyed index built once
 * at construction. The other lookups and the export go straight to the model. The two ICAO extract
 * lookups turn a null from the model into an IllegalArgumentException.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPMetaModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageRotation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageImageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import de.zalrarix.aipbrowserde.model.aip.internal.meta.exportPagesModifiedSince
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

class AIPMetaModelWrapper(
    coreModelMetadataFile: Path,
    auxModelMetadataFile: Path,
    val aipVariant:AIPVariant,
    val strictMode:Boolean,

    ) {

    /**
     * Built once, when the wrapper is constructed. Every property and method below reads this
     * single instance.
     */
    private val aipMetaModel: AIPMetaModelImpl = AIPMetaModelImpl(coreModelMetadataFile,auxModelMetadataFile,aipVariant,strictMode)
    /**
     * associateBy keeps the last page when ids repeat, so a duplicate id hides the earlier entry.
     * An unknown id gives a null image metadata lookup.
     */
    private val pages:Map<String,PageMetadata> = aipMetaModel.coreModelMetadata.pages.associateBy { it.id }

    /**
     * The getter reads the model on every access instead of keeping its own copy.
     */
    val aerodromeLocations:Map<String, AerodromeLocation>
        get() = aipMetaModel.aerodromeLocations
    val pageRotations:Map<String,AIPPageRotation>
        get() = aipMetaModel.pageRotations

    /**
     * Unlike the extract lookups, this has no null check or exception of its own.
     */
    fun isDirectAerodromePage(pageId:String) = aipMetaModel.extendedMetadataByPageId(pageId).isDirectAerodromePage
    fun getPageImageMetadata(pageId: String): PageImageMetadata? = pages[pageId]?.pageImageMetadata
    /**
     * The exception message names both the reference id and its English title.
     */
    fun getAerodromeICAOExtracts(aipReference: AIPReference) = aipMetaModel.icaoExtractsByReferenceId(aipReference.refId) ?: throw IllegalArgumentException("No ICAO extracts for reference (${aipReference.refId} '${aipReference.title_en}'")
    fun getAerodromeICAOExtracts(pageId: String) =aipMetaModel.icaoExtractsByPageId(pageId) ?: throw IllegalArgumentException("No ICAO extracts for page (${pageId}")
    /**
     * Defaults select all page types and '|' as the column separator. The arguments go unchanged
     * to the model's extension function.
     */
    fun exportPagesModifiedSince(modFile: Path, modifiedSince: LocalDate, pageTypeSelector: PageTypeSelector = PageTypeSelector.AllPages, sepChar:Char='|') = aipMetaModel.exportPagesModifiedSince(modFile, modifiedSince, pageTypeSelector, sepChar)

}
