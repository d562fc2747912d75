/*
 * Declares the contract of an AIP model: its state is published as a StateFlow, and callers drive
 * it through selection, page navigation, reference lookup, georeference editing and export
 * methods. The model is set up with storage paths, an HttpClient, a user agent and a
 * CoroutineScope. Several methods take a sendToBackground flag that defaults to true. Messages of
 * type ERROR, WARNING or INFO are added singly or in lists and removed with clearMessages. A fixed
 * geographic rectangle and an extension that picks a reference's title by language sit beside the
 * interface.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.core.progress.ProgressReporter
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

/**
 * Top-level constant built once; its four numbers follow GeoRectangle's own parameter order.
 */
val germanGeoBounds = GeoRectangle( 5.5, 47.1, 15.5, 55.2)

interface AIPModel {
    // Read-only StateFlow, so collectors always see the latest AIPModelState and cannot set it.
    val aipModelState: StateFlow<AIPModelState>
    val pageImageProvider: PageImageProvider
    val exportDir: Path
    fun addMessage(type: AIPModelMessageType, title: String, text: String)
    fun addMessages(messages: List<AIPModelMessage>)
    // exportDir may be null, unlike the non-null exportDir property. The last parameter is a
    // callback that takes a Boolean.
    fun configure(aipVariant: AIPVariant, rootStorageDir: String, exportDir: String?, httpClient: HttpClient, userAgent: String, coroutineScope: CoroutineScope, doNotGoToSleep: (Boolean) -> Unit)
    // sendToBackground defaults to true, so a call with no arguments uses the default.
    fun initialize(sendToBackground: Boolean = true)
    fun resetAIPCoreModelFromOrigin(progress: CountingProgress, sendToBackground: Boolean = true)
    fun setUserDefinedExportDir(userDefinedExportDir: String?)

    fun exportAllPageRelatedMetadata()
    fun exportSelectedPages()
    fun deleteAllGeoInfos()
    fun importAuxModelMetadata()
    fun exportAuxModelMetadata(): AuxModelMetadata?
    fun exportPagesModifiedSince(modifiedSince: LocalDate, pageTypeSelector: PageTypeSelector = PageTypeSelector.AllPages)
    // The three exportTripKit overloads take the trip kit configuration as raw bytes, as a file
    // path string, or as a TripKitConfig. All of them suspend, report through the progress handler
    // and default defaultExportDirectory to null.
    suspend fun exportTripKit(tripKitConfig: ByteArray, progress: TripKitExportProgressHandler, defaultExportDirectory: String? = null, sendToBackground: Boolean = true)
    suspend fun exportTripKit(tripKitConfigFile: String, progress: TripKitExportProgressHandler, defaultExportDirectory: String? = null, sendToBackground: Boolean = true)
    suspend fun exportTripKit(tripKitConfig: TripKitConfig, progress: TripKitExportProgressHandler, defaultExportDirectory: String? = null, sendToBackground: Boolean = true)
    fun cancelTripKitExport()
    fun setLanguage(language: AIPLang)
    fun setGeoRefVfrNav(geoRefVfrNav: Boolean)
    fun setGeoRefSimpleVfr(geoRefSimpleVfr: Boolean)
    fun setGeoRefEsri(geoRefEsri: Boolean)
    fun setGeoRefTiff(geoRefTiff: Boolean)
    fun setGeoRefPdf(geoRefPdf: Boolean)
    fun setGeoRefMpCoPilot(geoRefMpCoPilot: Boolean)
    fun setGeoRefPreTransformImages(geoRefPreTransformImages: Boolean)
    fun setGeoRefOverwriteOnImport(geoRefOverwriteOnImport: Boolean)
    fun setGeoRefAutomaticImport(geoRefAutomaticImport: Boolean)
    fun setDeveloperMode(developerMode: Boolean)
    // Takes a nullable reference, so a null can be passed in.
    fun select(reference: AIPReference?)
    fun selectFirstMatch(pattern: String)
    val allReferences: List<AIPReference>
    val allPageReferencesWithOutdatedGeoRef: List<AIPReference>
    // maxNumReferences caps how many references the returned list may hold.
    fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference>
    fun getReferenceForTitle(title: String): AIPReference?
    fun getReferencesForTitles(titles: List<String>): List<AIPReference>
    fun getReferencesForChildId(childId: String): List<AIPReference>
    // Both the argument and the result are nullable, so a null reference can be passed and a null
    // may come back.
    fun getClosestPageReference(reference: AIPReference?): AIPReference?
    fun isAerodromeFolderReference(reference: AIPReference): Boolean
    fun isAerodromePageReference(reference: AIPReference): Boolean
    fun isDirectAerodromePageReference(reference: AIPReference): Boolean
    fun getChildReferencesOfFolder(folderId: String): List<AIPReference>
    // Returns null when no child id is found for the given index.
    fun getFolderChildIdForChildIndex(folderId: String, childIndex: Int): String?
    fun exportAIPAsPDF(
        baseName: String,
        excludedReferences: Set<AIPReference>,
        counterOffset: Int,
        progress: CountingProgress?
    )
    fun exportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: CountingProgress?
    )
    fun getResolvedPageImage(permPageId: String): PageImageResult
    fun getThumbnailImage(id: String): ByteArray?
    fun setSelectOnlyAerodromePages(value: Boolean)
    fun selectFirstPage()
    fun selectLastPage()
    fun selectNextPage()
    fun selectPreviousPage()
    fun setPageRotationOfSelectedPage(rotationOffset: Int)
    fun setDeprecatedHighResImageOffsetOfSelectedPage(xOffset: Int, yOffset: Int)
    val allAIPPageGeoReferences: List<AIPPageGeoReference>
    fun setPageGeoReferenceUpdatesLocked(locked: Boolean)
    // Accepts null as well as a georeference for the selected page.
    fun setGeoReferenceOfSelectedPage(geoReference: AIPPageGeoReference?)
    // Overloaded to take either an AIPReference or a page id string; both return ICAOExtracts.
    fun getAerodromeICAOExtracts(aipReference: AIPReference): ICAOExtracts
    fun getAerodromeICAOExtracts(pageId: String): ICAOExtracts
    fun resolveCompleteModel(progressReporter: ProgressReporter)
    fun resolveAerodromeModel(progressReporter: ProgressReporter)
    fun clearMessages()
    fun dispose()

    // Problems are appended to the caller's mutable messagelist rather than returned. The result
    // pairs a nullable string with a map from output Path to file bytes. Flags default to no
    // pre-transform, verbose output and writing to file.
    fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        icaoCode: String?,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean = false,
        verbose: Boolean = true,
        writeToFile: Boolean = true
    ): Pair<String?, Map<Path, ByteArray>>
}

/**
 * The when covers every AIPLang entry with no else branch, so adding a language will not compile
 * until a branch for it is added here.
 */
fun AIPReference.title(lang: AIPLang): String = when (lang) {
    AIPLang.DE -> title_de
    AIPLang.EN -> title_en
}
