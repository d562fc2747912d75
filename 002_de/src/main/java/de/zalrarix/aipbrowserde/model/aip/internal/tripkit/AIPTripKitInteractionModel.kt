/*
 * Declares what a trip kit can do with the AIP data: read state values (variant, language,
 * aerodrome locations keyed by string, effective date), look up page images and georeferences,
 * export a cropped georeferenced image, classify and find references, and export references as
 * PDF. Export takes raw image bytes and a georeference rather than a page id, so the caller
 * supplies both.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.PageImageResult
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import kotlinx.io.files.Path

interface AIPTripKitInteractionModel {
    val aipVariant: AIPVariant
    val language: AIPLang
    val aerodromeLocations: Map<String, AerodromeLocation>
    val currentEffectiveIsoDate: String

    fun pageImage(permPageId: String): PageImageResult

    fun pageGeoReferences(geoBounds: GeoArea?): List<AIPPageGeoReference>

    /**
     * The defaults for preTransformImages and verbose are declared here; Kotlin overrides inherit
     * them and may not restate them. Messages are reported by appending to messagelist, and the
     * result pairs a nullable string with file contents keyed by path.
     */
    fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        icaoCode: String?,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean = false,
        verbose: Boolean = true
    ): Pair<String?, Map<Path, ByteArray>>

    val allReferences: List<AIPReference>

    fun getAerodromeFolderReferencesForTitles(titles: List<String>): List<AIPReference>
    fun isAerodromeFolderReference(reference: AIPReference): Boolean
    fun isAerodromePageReference(reference: AIPReference): Boolean
    fun isDirectAerodromePageReference(reference: AIPReference): Boolean
    fun getAerodromeICAOExtracts(aipReference: AIPReference): ICAOExtracts
    /**
     * Overloaded so the extracts can be requested either by a reference or by a page id string.
     */
    fun getAerodromeICAOExtracts(pageId: String): ICAOExtracts

    fun getReferencesForChildId(childId: String): List<AIPReference>

    fun exportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: CountingProgress
    )
}
