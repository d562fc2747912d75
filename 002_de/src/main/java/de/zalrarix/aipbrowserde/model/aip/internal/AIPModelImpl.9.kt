package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.progress.BasicProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class AIPModelImpl : AIPModel, KoinComponent {
    private val externalizerService: ExternalizerService = get()
    private var coroutineScope: CoroutineScope? = null
    private lateinit var _exportDir: Path
    private val _aipModelState = MutableStateFlow(AIPModelState())

    companion object {
        private val log = Logger.getLogger(AIPModelImpl::class)
    }

    override fun exportAIPAsPDF(baseName: String, excludedReferences: Set<AIPReference>, counterOffset: Int, progress: CountingProgress?) {
        // The flag is raised before launching so observers see the export as running at once; the
        // finally block lowers it on every path.
        _aipModelState.update { state -> state.copy(isExportInProgress = true) }

        // The scope must be set before this is called, or the `!!` throws here after the
        // in-progress flag has already been set.
        coroutineScope!!.launch {
            try {
                val exportResult = doExportAIPAsPDF(baseName, excludedReferences, counterOffset, progress)
                // A null path means the export directory was missing, so there is nothing to
                // externalize.
                if (externalizerService.isExternalizationRequired() &&
                    exportResult.targetPath != null &&
                    SystemFileSystem.exists(exportResult.targetPath)
                ) {
                    progress?.progress(0, "Externalizing PDF file ...")
                    externalizerService.externalize(exportResult.targetPath, true)
                    // After externalization only the file name is shown, since the file is
                    // reported in the Download folder.
                    progress?.progress(0, "The AIP PDF document was exported to<br>'${exportResult.targetPath.name}'<br>in 'Download' folder.")
                } else {
                    progress?.progress(0, "The AIP PDF document was exported to<br>'${exportResult.targetPath}'.")
                }
                // Result messages are added only after a completed export, not after an exception.
                exportResult.messagelist.forEach { message -> addMessage(message.type, message.title, message.text) }
            } catch (e: Exception) {
                addMessage(AIPModelMessageType.ERROR, "AIP export", "Could not export AIP from '$baseName' to<br>'$_exportDir'.")
                log.error(e) { "Exception:" }
                // Leaving the coroutine here still runs the finally block, so the flag is reset
                // and a terminal event is sent after a failure too.
                return@launch
            } finally {
                // Reset the export flag and send a terminal progress event unless one was already sent.
                _aipModelState.update { state -> state.copy(isExportInProgress = false) }
                if ((progress as BasicProgressHandler).terminalProgressEvent == null) {
                    progress.setProgress(ProgressEventType.TERMINAL, "Exporting AIP PDF document file finished.", Clock.System.now())
                }
            }
        }
    }

    private fun doExportAIPAsPDF(baseName: String, excludedReferences: Set<AIPReference>, counterOffset: Int, progress: CountingProgress?): ExportResult {
        return if (SystemFileSystem.exists(_exportDir)) {
            aipDBManager.runInsideTransactionWithResult {
                // The root node comes from the document's first reference; a missing node throws
                // AIPModelException, which the public caller catches.
                val aipFile = getDocument()?.references?.get(0).let { reference ->
                    getNode(reference!!.node)
                } ?: throw AIPModelException("No AIP root node wa found for '${this@AIPModelImpl}'.")
                val targetPath = exportPDFDirectory(
                    _exportDir,
                    this,
                    aipFile,
                    aipFile.name,
                    counterOffset,
                    progress,
                    excludedReferences
                )
                // Display name only: baseName "A" and target "x.pdf" give "A/x.pdf"; a blank
                // baseName gives "x.pdf".
                val pdfFileName = StringBuilder()
                if (baseName.isNotBlank()) {
                    pdfFileName.append(baseName).append("/")
                }
                pdfFileName.append(targetPath.name)
                ExportResult(
                    targetPath, mutableListOf(
                        AIPModelMessage(
                            AIPModelMessageType.SUCCESS, "AIP export", "AIP from '$baseName' was successfully exported to<br>'$pdfFileName'."
                        )
                    )
                )
            }
        } else {
            // The error is reported here, and the caller gets a null path and no messages.
            addMessage(AIPModelMessageType.ERROR, "Page export", "No export directory exists at<br>'$_exportDir'.")
            ExportResult(null, emptyList())
        }
    }

    /**
     * Unlike the AIP export, this runs on the caller's thread, sets no in-progress flag and sends
     * no terminal progress event.
     */
    override fun exportPagesAsPDF(baseName: String, exportDir: String, references: List<AIPReference>, counterOffset: Int, progress: CountingProgress?) {
        try {
            val exportResult = doExportPagesAsPDF(baseName, exportDir, references, counterOffset, progress)
            if (externalizerService.isExternalizationRequired() &&
                exportResult.targetPath != null
            ) {
                externalizerService.externalize(exportResult.targetPath, true)
            }
        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Page export", "Could not export selected pages from '$baseName' to<br>'$exportDir'.")
            log.error(e) { "Exception:" }
        }
    }

    private fun doExportPagesAsPDF(baseName: String, exportDir: String, references: List<AIPReference>, counterOffset: Int, progress: CountingProgress?): ExportResult {
        val exportDirPath = Path(exportDir)
        return if (SystemFileSystem.exists(exportDirPath)) {
            aipDBManager.runInsideTransactionWithResult {
                val aipFile = getDocument()?.references?.get(0).let { reference ->
                    getNode(reference!!.node)
                } ?: throw AIPModelException("No AIP root node wa found for '${this@AIPModelImpl}'.")
                val targetPath = exportPDFDirectory(
                    exportDirPath,
                    this,
                    aipFile,
                    aipFile.name,
                    counterOffset,
                    progress,
                    allExclusive(references)
                )
                val pdfFileName = StringBuilder()
                if (baseName.isNotBlank()) {
                    pdfFileName.append(baseName).append("/")
                }
                pdfFileName.append(targetPath.name)
                ExportResult(
                    targetPath, mutableListOf(
                        AIPModelMessage(
                            AIPModelMessageType.SUCCESS, "Page export", "Selected pages from '$baseName' were successfully exported to<br>'$pdfFileName'."
                        )
                    )
                )
            }
        } else {
            addMessage(AIPModelMessageType.ERROR, "Page export", "No export directory exists at<br>'$exportDir'.")
            ExportResult(null, emptyList())
        }
    }
}
