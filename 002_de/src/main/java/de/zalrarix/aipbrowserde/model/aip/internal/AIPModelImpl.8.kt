package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.PageImageResult
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporter
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.PDFPageInfo
import de.zalrarix.aipbrowserde.model.aip.internal.meta.Version
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporter
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporterFFCP
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporterNative
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitInteractionModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitType
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.files.kxio.readString
import de.zalrarix.core.images.getMetadata
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.progress.ProgressEventType
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import org.koin.core.component.KoinComponent

// Part of the AIP model implementation: exports Trip-Kit configurations, either in the
// background or directly, and resolves page images and PDF page info for page references.
// Used members declared elsewhere in this class:
//   private val aipDBManager: AIPDBManager
//   val aipModelState: StateFlow<AIPModelState>
//   fun doSelectPage(reference: AIPReference): SelectionResult
//   private fun addMessage(message: AIPModelMessage)
//   fun addMessage(type: AIPModelMessageType, title: String, text: String)
//   fun addMessages(messages: List<AIPModelMessage>)
class AIPModelImpl : AIPModel, KoinComponent {
    companion object {
        private val log = Logger.forClass(AIPModelImpl::class)
    }

    private val aipPageExporter: AIPPageExporter
    private var coroutineScope: CoroutineScope? = null
    private lateinit var doNotGoToSleep: (_doNotGoToSleep: Boolean) -> Unit
    private val externalizerService: ExternalizerService
    private val jsonFormat: Json

    private val _aipModelState: MutableStateFlow<AIPModelState>

    private lateinit var tripKitConfigFile: Path

    private lateinit var _exportDir: Path

    private var runningTripKitExporter: AIPTripKitExporter? = null

    override suspend fun exportTripKit(
        tripKitConfigFile: String,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        val tripKitConfigFilePath = Path(tripKitConfigFile)
        if (SystemFileSystem.exists(tripKitConfigFilePath)) {
            val tripKitConfigString = tripKitConfigFilePath.readString()
            doExportTripKit(tripKitConfigString, progress, defaultExportDirectory, sendToBackground)
        } else {
            addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Trip-Kit config file does not exist: '$tripKitConfigFile'.")
        }
    }

    override suspend fun exportTripKit(
        tripKitConfig: TripKitConfig,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        doExportTripKit(tripKitConfig, progress, defaultExportDirectory, sendToBackground)
    }

    private fun doExportTripKit(
        tripKitConfigString: String,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        var tripKitConfigName: String? = null
        try {
            // Only the version field is decoded first, so a config from a newer format is rejected
            // before the full TripKitConfig decode can fail on it. The major version must match
            // and the minor version may not exceed the supported one: with 2.3 supported, 2.0 to
            // 2.3 pass, while 2.4 and 3.0 are rejected.
            val jsonVersion = SemVer.parse(jsonFormat.decodeFromString<Version>(tripKitConfigString).version)
            if (jsonVersion.major == tripKitConfigVersion.major && jsonVersion.minor <= tripKitConfigVersion.minor) {
                val tripKitConfig = jsonFormat.decodeFromString<TripKitConfig>(tripKitConfigString)
                tripKitConfigName = tripKitConfig.name
                doExportTripKit(tripKitConfig, progress, defaultExportDirectory, sendToBackground)
            } else
                addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Incompatible version of Trip-Kit config file: '$tripKitConfigFile'.")
        } catch (e: Exception) {
            // The exception text is appended on a new line only when the exception has one;
            // otherwise the message ends after the file name.
            val message = if (e.message != null) ("<br>" + e.message) else ""
            addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Could not export trip-kit as specified in '$tripKitConfigFile'." + message)
            log.error(e) { "Exception:" }
        }
    }

    private fun doExportTripKit(
        tripKitConfig: TripKitConfig,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        // The background flag is set before the launch and always cleared in the finally block. A
        // failure inside the coroutine is reported as a message and does not reach the caller.
        // coroutineScope must be set before a background export is requested.
        if (sendToBackground) {
            _aipModelState.update { it.copy(isRunningInBackground = true) }
            coroutineScope!!.launch {
                try {
                    doExportTripKitNoBackground(tripKitConfig, progress, defaultExportDirectory)
                } catch (e: Exception) {
                    addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Export of Trip-Kit failed.")
                    log.error(e) { "Exception:" }
                } finally {
                    _aipModelState.update { it.copy(isRunningInBackground = false) }
                }
            }
        } else
            doExportTripKitNoBackground(tripKitConfig, progress, defaultExportDirectory)
    }

    private fun doExportTripKitNoBackground(
        tripKitConfig: TripKitConfig,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?
    ) {
        // Only one export may run at a time. This check sits outside the try, so a rejected call
        // neither resets runningTripKitExporter nor toggles doNotGoToSleep.
        require(runningTripKitExporter == null) { "A previous trip-kit export still seems to be running." }
        try {
            // Paired with doNotGoToSleep(false) in the finally block, so the sleep block is lifted
            // on success and on failure.
            doNotGoToSleep(true)
            val aipTripKitInteractionModel = AIPTripKitInteractionModelImpl(this@AIPModelImpl, aipPageExporter)
            // The default export directory replaces _exportDir only if it is an existing
            // directory. For a path that does not exist, metadataOrNull returns null and the !!
            // throws, so the export is reported as failed.
            var tripKitExportDirPath = _exportDir
            if (defaultExportDirectory != null) {
                val defaultExportDirectoryPath = Path(defaultExportDirectory)
                if (SystemFileSystem.metadataOrNull(defaultExportDirectoryPath)!!.isDirectory)
                    tripKitExportDirPath = defaultExportDirectoryPath
            }
            when (tripKitConfig.type) {
                TripKitType.NATIVE -> {
                    // The exporter is kept in the field while it runs so that cancelTripKitExport
                    // can reach it.
                    runningTripKitExporter = AIPTripKitExporterNative(
                        aipTripKitInteractionModel = aipTripKitInteractionModel,
                        progressHandler = progress,
                        tripKitExportDirPath = tripKitExportDirPath,
                        externalizerService = externalizerService,
                    )
                    runningTripKitExporter!!.exportTripKit(tripKitConfig)
                    runningTripKitExporter = null
                }

                TripKitType.FFCP -> {
                    runningTripKitExporter = AIPTripKitExporterFFCP(
                        aipTripKitInteractionModel = aipTripKitInteractionModel,
                        progressHandler = progress,
                        tripKitExportDirPath = tripKitExportDirPath,
                        externalizerService = externalizerService,
                    )
                    runningTripKitExporter!!.exportTripKit(tripKitConfig)
                    runningTripKitExporter = null
                }
            }
        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Trip-kit export failed.")
            log.error(e) { "Exception" }
        } finally {
            // The field is also cleared here after a failed export, so the next export passes the
            // require check.
            runningTripKitExporter = null
            doNotGoToSleep(false)
            // A terminal event is added only if the exporter did not send one, so the progress
            // handler always ends with exactly one terminal event.
            if (progress.terminalProgressEvent == null)
                progress.setProgress(
                    type = ProgressEventType.TERMINAL,
                    message = "Exporting ${tripKitConfig.name} finished.",
                    timestamp = Clock.System.now()
                )
        }
    }

    override fun cancelTripKitExport() {
        // Does nothing when no export is running.
        runningTripKitExporter?.cancelExport()
    }

    override fun getResolvedPageImage(permPageId: String): PageImageResult {
        // Only the first reference to the page is used. With no reference, the result has no image
        // and is marked as not geo-consistent.
        val references = aipDBManager.referencesForChildId(permPageId)
        return if (references.isNotEmpty()) {
            val selectionResult = doSelectPage(references.first())
            // Messages produced while selecting the page are passed on to the model's message
            // list.
            addMessages(selectionResult.messages)
            PageImageResult(selectionResult.selection.pageImage, selectionResult.selection.pageGeoReferenceIsConsistent)
        } else
            PageImageResult(null, false)
    }

    /**
     * Accepts only page references. Folders throw IllegalArgumentException, and a page without
     * stored data or a resolvable image throws RuntimeException.
     */
    private fun pdfPageInfoForPageReference(sections: List<String>, pageReference: AIPReference): PDFPageInfo {
        if (!pageReference.isFolder) {
            val page = aipDBManager.page(pageReference.childId)
            val pageGeoReference = aipDBManager.pageGeoReference(pageReference.childId)
            val pageImage = getResolvedPageImage(pageReference.childId).pageImage
            if (page != null && pageImage != null) {
                if (isPDF(pageImage)) {
                    // For PDFs, width and height are left at -1 because no image metadata is read.
                    // The provider re-resolves the image each time it is called and expects it to
                    // resolve as it does now.
                    return PDFPageInfo(
                        sections = sections,
                        title = pageReference.title(aipModelState.value.language),
                        page = page,
                        pageGeoReference = pageGeoReference,
                        pageImageProvider = { getResolvedPageImage(pageReference.childId).pageImage!! },
                        isPDF = true,
                        width = -1,
                        height = -1
                    )
                } else {
                    // For raster images, the pixel size is taken from the image metadata.
                    val metadata = getMetadata(pageImage)
                    return PDFPageInfo(
                        sections = sections,
                        title = pageReference.title(aipModelState.value.language),
                        page = page,
                        pageGeoReference = pageGeoReference,
                        pageImageProvider = { getResolvedPageImage(pageReference.childId).pageImage!! },
                        isPDF = false,
                        width = metadata.width,
                        height = metadata.height
                    )
                }
            } else
                throw RuntimeException("Page data could not be resolved for: '${pageReference.title_en}'.")
        } else
            throw IllegalArgumentException("Not a page reference: '${pageReference.title_en}'.")
    }
}
