/*
 * Loads an AIP metadata model from a core and an auxiliary metadata file and answers page and
 * aerodrome queries against it. Page image metadata is read from a page-id map built once at
 * construction. All other queries and the export are passed to the model. The ICAO extract lookups
 * turn a missing result into an IllegalArgumentException.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPMetaModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageRotation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageImageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import de.zalrarix.aipbrowserde.model.aip.internal.meta.exportPagesModifiedSince as exportPagesModifiedSinceImpl

import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

class AIPMetaModelWrapper(
    coreModelMetadataFile: Path,
    auxModelMetadataFile : Path,
    val aipVariant: AIPVariant,
    val strictMode: Boolean
) {
    private val aipMetaModel = AIPMetaModelImpl(coreModelMetadataFile, auxModelMetadataFile, aipVariant, strictMode)
    /**
     * associateBy keeps the last page when several share an id.
     */
    private val pages = aipMetaModel.coreModelMetadata.pages.associateBy { it.id }

    val aerodromeLocations: Map<String, AerodromeLocation> get() = aipMetaModel.aerodromeLocations
    val pageRotations: Map<String, AIPPageRotation> get() = aipMetaModel.pageRotations

    fun isDirectAerodromePage(pageId: String): Boolean =
        aipMetaModel.extendedMetadataByPageId(pageId).isDirectAerodromePage

    /**
     * Null both for an unknown id and for a page without image metadata.
     */
    fun getPageImageMetadata(pageId: String): PageImageMetadata? =
        pages[pageId]?.pageImageMetadata

    /**
     * Looks up by refId; the error message adds the English title.
     */
    fun getAerodromeICAOExtracts(aipReference: AIPReference) =
        aipMetaModel.icaoExtractsByReferenceId(aipReference.refId)
            ?: throw IllegalArgumentException("No ICAO extracts for reference (${aipReference.refId} '${aipReference.title_en}'")


    fun getAerodromeICAOExtracts(pageId: String) =
        aipMetaModel.icaoExtractsByPageId(pageId)
            ?: throw IllegalArgumentException("No ICAO extracts for page ($pageId")

    /**
     * By default exports all page types, with fields separated by '|'.
     */
    fun exportPagesModifiedSince(modFile: Path, modifiedSince: LocalDate, pageTypeSelector: PageTypeSelector = PageTypeSelector.AllPages, sepChar: Char = '|') {
        aipMetaModel.exportPagesModifiedSinceImpl(modFile, modifiedSince, pageTypeSelector, sepChar)
    }

}
