/*
 * Implements the trip kit interface as a thin adapter: state properties read the model's current
 * state value on every access, and most methods forward unchanged to AIPModel, with cropped image
 * export forwarded to AIPPageExporter. The one method with its own logic is the folder lookup by
 * titles. It first rewrites aerodrome ICAO codes into folder titles, using the aerodrome folders
 * found among allReferences, and then rejects any non-aerodrome folder in the result.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.PageImageResult
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporter
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import kotlinx.io.files.Path

/**
 * This is the AIPTripKitInteractionModel implementation.
 */
internal class AIPTripKitInteractionModelImpl(
    val aipModel: AIPModel,
    val aipPageExporter: AIPPageExporter
) : AIPTripKitInteractionModel {

    override val aipVariant: AIPVariant get() = aipModel.aipModelState.value.aipVariant
    override val language: AIPLang get() = aipModel.aipModelState.value.language
    override val aerodromeLocations: Map<String, AerodromeLocation> get() = aipModel.aipModelState.value.aerodromeLocations
    /**
     * The !! turns a missing date into a NullPointerException at the caller, so any read fails
     * while the state holds no date.
     */
    override val currentEffectiveIsoDate: String get() = aipModel.aipModelState.value.currentEffectiveIsoDate!!

    override fun pageImage(permPageId: String): PageImageResult {
        return aipModel.getResolvedPageImage(permPageId)
    }

    /**
     * The model's full georeference list is returned; geoBounds is not consulted, so null and
     * non-null bounds give the same result.
     */
    override fun pageGeoReferences(geoBounds: GeoArea?): List<AIPPageGeoReference> {
        return aipModel.allAIPPageGeoReferences
    }

    override fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        icaoCode: String?,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean,
        verbose: Boolean
    ): Pair<String?, Map<Path, ByteArray>> {
        // The default values come from the interface declaration, so calls made on this class
        // directly also get preTransformImages false and verbose true.
        return aipPageExporter.exportCroppedGeoreferencedPageImage(
            baseName,
            icaoCode,
            exportDir,
            pageImageBytes,
            geoRef,
            geoRefType,
            messagelist,
            preTransformImages,
            verbose
        )
    }

    override val allReferences: List<AIPReference> get() = aipModel.allReferences

    override fun isAerodromeFolderReference(reference: AIPReference): Boolean {
        return aipModel.isAerodromeFolderReference(reference)
    }

    override fun isAerodromePageReference(reference: AIPReference): Boolean {
        return aipModel.isAerodromePageReference(reference)
    }

    override fun isDirectAerodromePageReference(reference: AIPReference): Boolean {
        return aipModel.isDirectAerodromePageReference(reference)
    }

    override fun getAerodromeICAOExtracts(aipReference: AIPReference): ICAOExtracts {
        return aipModel.getAerodromeICAOExtracts(aipReference)
    }

    override fun getAerodromeICAOExtracts(pageId: String): ICAOExtracts {
        return aipModel.getAerodromeICAOExtracts(pageId)
    }

    override fun getAerodromeFolderReferencesForTitles(titles: List<String>): List<AIPReference> {
        // Example: if an aerodrome folder with ICAO code ABCD has title_en Alpha, titles [ABCD,
        // Other] are looked up as [Alpha, Other].
        val references = aipModel.getReferencesForTitles(replaceICAOCodesWithTitles(titles))
        // Non-folder references pass unchecked, but a single folder that is not an aerodrome
        // folder throws and discards the whole result.
        references.forEach { reference ->
            if (reference.isFolder && !aipModel.isAerodromeFolderReference(reference)) {
                throw IllegalArgumentException("Only aerodrome folders are allowed in this context.")
            }
        }
        return references
    }


    override fun getReferencesForChildId(childId: String) = aipModel.getReferencesForChildId(childId)

    override fun exportPagesAsPDF(
        baseName: String, exportDir: String, references: List<AIPReference>,
        counterOffset: Int, progress: CountingProgress,
    ) {
        aipModel.exportPagesAsPDF(baseName, exportDir, references, counterOffset, progress)
    }

    /**
     * Filters the whole reference list anew on each call; nothing is cached.
     */
    private fun getAllAerodromeFolderReferences() = allReferences.filter { isAerodromeFolderReference(it) }

    // Titles that are ICAO codes of aerodrome folders are replaced by the folder title; others stay unchanged.
    private fun replaceICAOCodesWithTitles(titles: List<String>) = let {
        // The map is rebuilt on each call; if two folders share an ICAO code, associate keeps the
        // title of the later one.
        val icaoCodeToAerodromeFolderTitleMap = getAllAerodromeFolderReferences().associate { reference ->
            Pair(getAerodromeICAOExtracts(reference).icaoCode, reference.title_en)
        }
        // Matching is exact string equality, so a code in different case is not replaced and is
        // looked up as a title.
        titles.map { icaoCodeToAerodromeFolderTitleMap[it] ?: it }
    }
}
