package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.net.ResourceDownloader
import io.ktor.client.HttpClient
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import okio.FileSystem
import org.koin.core.component.KoinComponent

internal class AIPModelImpl : AIPModel, KoinComponent {
    private val _aipModelState = MutableStateFlow(AIPModelState())

    private lateinit var userAgent: String

    private lateinit var httpClient: HttpClient

    private lateinit var coreModelMetadataUrl: String

    private lateinit var systemCoreModelMetadataFile: Path

    private val aipImporter: AIPImporter = AIPImporter()

    private var coroutineScope: CoroutineScope? = null

    private suspend fun collectAIPCoreModelFromServer(){
        try {
            log.debug { "Fetching AIP core model from: '$coreModelMetadataUrl'" }

            val systemCoreModelMetadataFileOkioPath = systemCoreModelMetadataFile.toOkioPath()
            val fileSystem = FileSystem.SYSTEM
            val resourceDownloader =
                ResourceDownloader(httpClient, userAgent)
            resourceDownloader.downloadResource(
                url = coreModelMetadataUrl,
                processResponse = {resourceData ->
                    fileSystem.write(
                        file = systemCoreModelMetadataFileOkioPath,
                        mustCreate = false
                    ) {
                        write(resourceData)
                    }
                    importCoreModelMetadataFromFile(systemCoreModelMetadataFile)
                },
                handleNetworkError = {
                    addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch AIP core model from server.")
                    log.error { it }
                },
                // Only download again if the server copy is newer than the local file.
                cacheValidationTime = if (fileSystem.exists(systemCoreModelMetadataFileOkioPath)) {
                    // 0 is used when no local copy exists or its modification time is unknown.
                    fileSystem.metadata(systemCoreModelMetadataFileOkioPath).lastModifiedAtMillis ?: 0L
                } else 0L
            )
            // A download skipped as not newer, or a failed one, leaves the database empty after a
            // purge, so the model is rebuilt from the cached local file.
            if (SystemFileSystem.exists(systemCoreModelMetadataFile) && getAipDBManager().getAllPages().isEmpty()) {
                importCoreModelMetadataFromFile(systemCoreModelMetadataFile)
            }
        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch AIP core model from server.")
            log.error(e) { "Exception:" }
        }
    }

    private suspend fun doResetAIPCoreModel() {
        // Cached page images are cleared before the purge so none outlive their pages.
        getPageImageProvider().clear()
        getAipDBManager().purgeAIPCoreModel()

        collectAIPCoreModelFromServer()

        // Link resolution is reset only after the new pages exist.
        getAipDBManager().resetLinkResolution()
    }

    override fun resetAIPCoreModelFromOrigin(
        progress: CountingProgress,
        sendToBackground: Boolean
    ) {
        if (sendToBackground) {
            // The flag is set before launching, so the state shows the task as active before any
            // work starts.
            _aipModelState.update { it.copy(aipBackgroundTaskActive = true) }
            // A coroutine scope must have been set before a background reset is requested,
            // otherwise this throws.
            val scope = coroutineScope!!
            scope.launch {
                try {
                    doResetAIPCoreModelFromOriginWithExport(progress)
                } catch (e: Exception) {
                    addMessage(AIPModelMessageType.ERROR, "AIP update", "Updating AIP table of contents failed.")
                    log.error(e) { "Exception:" }
                } finally {
                    // This runs on success and on failure, so the root reference is reloaded and
                    // the selection cleared either way.
                    _aipModelState.update {
                        it.copy(
                            coreModelLastChange = Clock.System.now(),
                            rootPageRef = getAipDBManager().getRootReference(),
                            aipBackgroundTaskActive = false,
                            aipModelSelection = AIPModelSelection()
                        )
                    }
                    _aipModelState.update {
                        it.copy(
                            aipBackgroundTaskActive = false
                        )
                    }
                }
            }
        } else {
            // In the foreground, exceptions reach the caller instead of becoming a message.
            doResetAIPCoreModelFromOriginWithExport(progress)
        }
    }

    private fun doResetAIPCoreModelFromOriginWithExport(progress: CountingProgress) {
        // The old metadata must be captured before the reset replaces it, because the diff export
        // at the end compares it with the new metadata.
        val oldCoreModelMetadata = extractCoreModelMetadata()
        exportCoreModelMetadata(oldCoreModelMetadata, ::addMessage, isOldVersion = true)
        // The language is only used to prefix progress messages, for example "<language>:
        // <message>".
        doResetAIPCoreModelFromOrigin(progress, language = _aipModelState.value.language)
        val newCoreModelMetadata = extractCoreModelMetadata()
        exportCoreModelMetadata(newCoreModelMetadata, ::addMessage, isOldVersion = false)

        // export auxiliary data which is contained in the aip:
        val auxModelMetadata = exportAuxModelMetadata()!!

        exportAllGeoInfosWhichNeedUpdates(::addMessage)
        exportDiffOfCoreModelMetadata(newCoreModelMetadata = newCoreModelMetadata,
            oldCoreModelMetadata = oldCoreModelMetadata,
            auxModelMetadata = auxModelMetadata,
            ::addMessage)
    }

    internal fun doResetAIPCoreModelFromOrigin(progress: CountingProgress, language: AIPLang) {
        val timeMark = TimeSource.Monotonic.markNow()
        // Rotations are read before the purge wipes them, and reapplied by page id once the model
        // has been re-collected.
        val allRotatedPages = getAipDBManager().getAllRotatedPages()
        progress.progress(current = 0, message = "Purge AIP core model.")
        getPageImageProvider().clear()
        getAipDBManager().purgeAIPCoreModel()
        progress.progress(current = 0, message = "Start collecting AIP model from origin.")
        getAipDBManager().collectAIPCoreModelFromOrigin(importToolsProgress = ImportProgress { current, message ->
                progress.progress(current, "$language: $message")
            },
            gotData = aipImporter::gotData
            )

        // Restore the page rotations which existed before the purge:
        allRotatedPages.forEach {
            getAipDBManager().updatePageRotation(
                rotationOffset = it.rotationOffset.toInt(),
                pageId = it.id
            )
        }
        // Link resolution is reset after the rotations are restored, at the very end of the
        // rebuild.
        getAipDBManager().resetLinkResolution()
        timeMark.elapsedNow().also { elapsedTime ->
            log.info { "Reset AIP core model from origin in $elapsedTime" }
        }
    }

    companion object {
        private val log: Logger = logger()
    }
}
