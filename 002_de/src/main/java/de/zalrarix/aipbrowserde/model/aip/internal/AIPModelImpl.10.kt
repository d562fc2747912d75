package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.files.kxio.readString
import de.zalrarix.core.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Model implementation that runs page exports, geo-info deletion and auxiliary metadata import as
 * coroutines and reports results as model messages instead of throwing.
 */
public class AIPModelImpl : AIPModel, KoinComponent {

    public companion object {
        private val log = Logger(AIPModelImpl::class)
    }

    private val externalizerService: ExternalizerService = get()

    /**
     * Must be set before any of the launching methods is called, because each one dereferences it
     * with !! and would throw a NullPointerException.
     */
    private var coroutineScope: CoroutineScope? = null
    /**
     * Export directory and metadata file paths must be initialized before use, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _exportDir: Path
    private lateinit var userAuxModelMetadataFile: Path
    private lateinit var systemAuxModelMetadataFile: Path
    private val _aipModelState = MutableStateFlow(AIPModelState())

    override fun exportSelectedPages() {
        // The flag is raised before launching so observers see the export as busy at once; the
        // finally block clears it on every outcome, including failure and an empty selection.
        _aipModelState.update { it.copy(exporting = true) }
        coroutineScope!!
            .launch {
                lateinit var baseName: String
                try {
                    if (SystemFileSystem.exists(_exportDir)) {
                        val selection = _aipModelState.value.selection
                        // With no selected reference nothing is exported and no message is added.
                        selection.reference?.let { selectedReference ->
                            val messagelist = mutableListOf<AIPModelMessage>()

                            var refIcaoCode: String? = null
                            baseName =
                                if (
                                    isAerodromeFolderReference(selectedReference) ||
                                    isAerodromePageReference(selectedReference)
                                ) {
                                    // For aerodrome references the name is the ICAO code, an
                                    // underscore, then the sanitized title with the code removed.
                                    // For code "EDDF" and title "EDDF Frankfurt", if sanitizing
                                    // leaves the title as is, the name is "EDDF_Frankfurt".
                                    val extracts = getAerodromeICAOExtracts(selectedReference)
                                    refIcaoCode = extracts.icaoCode
                                    "${extracts.icaoCode}_${
                                        selectedReference.title_en.sanitizeAsFilename()
                                            .replace(extracts.icaoCode, "").trim()
                                    }"
                                } else {
                                    selectedReference.title_en.sanitizeAsFilename()
                                }
                            // A folder reference is exported as a PDF, while a single page goes
                            // through the image and geo-reference path below.
                            if (selectedReference.isFolder) {
                                exportPagesAsPDF(
                                    baseName,
                                    _exportDir.toString(),
                                    listOf(selectedReference),
                                    0,
                                    null,
                                )
                            } else {
                                // Reading the image, exporting it and looking up the geo reference
                                // share one database transaction.
                                aipDBManager.runInsideTransaction {
                                    val pageImageBytes = selection.page?.let {
                                        getHighResImage(it.id)
                                    }
                                    val pageRotationOffset =
                                        selection.page?.rotationOffset?.toInt()
                                    // The page is exported only when it has both image bytes and a
                                    // rotation offset; otherwise nothing is written, and the
                                    // collected messages are still added.
                                    if (
                                        pageImageBytes != null &&
                                        pageRotationOffset != null &&
                                        selection.page != null
                                    ) {
                                        val targetPath = aipPageExporter.exportPageImage(
                                            baseName,
                                            _exportDir,
                                            pageImageBytes,
                                            pageRotationOffset,
                                            messagelist,
                                        )
                                        // The exported file is written first and externalized
                                        // afterwards, so externalization works on a file that
                                        // already exists.
                                        if (
                                            externalizerService.isExternalizationRequired()
                                        ) {
                                            externalizerService.externalize(targetPath, true)
                                        }

                                        val geoRef =
                                            aipDBManager.pageGeoReference(selection.page!!.id)
                                        // Geo-referenced variants are produced only for pages with
                                        // a stored geo reference. Each format is toggled by its
                                        // own state flag, read at the moment it is checked, so
                                        // several formats can be written in one export.
                                        geoRef?.let {
                                            if (_aipModelState.value.geoRefVfrNav) {
                                                exportCroppedGeoreferencedPageImage(
                                                    baseName,
                                                    refIcaoCode,
                                                    pageImageBytes,
                                                    geoRef,
                                                    messagelist,
                                                    GeoRefType.VfrNav,
                                                )
                                            }
                                            if (_aipModelState.value.geoRefSimpleVfr) {
                                                exportCroppedGeoreferencedPageImage(
                                                    baseName,
                                                    refIcaoCode,
                                                    pageImageBytes,
                                                    geoRef,
                                                    messagelist,
                                                    GeoRefType.SimpleVfr,
                                                )
                                            }
                                            if (_aipModelState.value.geoRefEsri) {
                                                exportCroppedGeoreferencedPageImage(
                                                    baseName,
                                                    refIcaoCode,
                                                    pageImageBytes,
                                                    geoRef,
                                                    messagelist,
                                                    GeoRefType.EsriWf,
                                                )
                                            }
                                            if (_aipModelState.value.geoRefTiff) {
                                                exportCroppedGeoreferencedPageImage(
                                                    baseName,
                                                    refIcaoCode,
                                                    pageImageBytes,
                                                    geoRef,
                                                    messagelist,
                                                    GeoRefType.GeoTiff,
                                                )
                                            }
                                            if (_aipModelState.value.geoRefPdf) {
                                                exportCroppedGeoreferencedPageImage(
                                                    baseName,
                                                    refIcaoCode,
                                                    pageImageBytes,
                                                    geoRef,
                                                    messagelist,
                                                    GeoRefType.GeoPdf,
                                                )
                                            }
                                            if (_aipModelState.value.geoRefMpCoPilot) {
                                                exportCroppedGeoreferencedPageImage(
                                                    baseName,
                                                    refIcaoCode,
                                                    pageImageBytes,
                                                    geoRef,
                                                    messagelist,
                                                    GeoRefType.MpCoPilot,
                                                )
                                            }
                                        }
                                    }
                                }
                                // Messages are collected during the transaction and published
                                // together once it returns.
                                addMessages(messagelist)
                            }
                        }
                    } else {
                        // A missing export directory is reported, not created.
                        addMessage(
                            AIPModelMessageType.ERROR, "Page export",
                            "No export directory exists at<br>'$_exportDir'."
                        )
                    }
                } catch (e: Exception) {
                    addMessage(
                        AIPModelMessageType.ERROR, "Page export",
                        "Could not export selected page '$baseName' to<br>'$_exportDir'."
                    )
                    log.error(e) { "Exception:" }
                } finally {
                    _aipModelState.update { it.copy(exporting = false) }
                }
            }
    }

    private fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        refIcaoCode: String?,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        messagelist: MutableList<AIPModelMessage>,
        geoRefType: GeoRefType
    ) {
        // Only the second element of the result is used; its keys are the written file names, and
        // each one is externalized when required.
        val pathsMap = aipPageExporter
            .exportCroppedGeoreferencedPageImage(
                baseName,
                refIcaoCode,
                _exportDir,
                pageImageBytes,
                geoRef,
                geoRefType,
                messagelist,
                _aipModelState.value.geoRefPreTransformImages,
                true
            ).second
        if (externalizerService.isExternalizationRequired()) {
            pathsMap.keys.forEach { fullName ->
                externalizerService.externalize(fullName, true)
            }
        }
    }

    override fun deleteAllGeoInfos() {
        coroutineScope!!.launch {
            try {
                // The success message is added only if the purge returns without an exception.
                aipDBManager.purgeAIPGeoInfos()
                addMessage(
                    AIPModelMessageType.INFO,
                    "Geo-info delete",
                    "All geo-infos deleted."
                )
            } catch (e: Exception) {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Geo-info delete",
                    "Could not delete all geo-infos."
                )
                log.error(e) { "Exception:" }
            }
        }
    }

    override fun importAuxModelMetadata() {
        coroutineScope!!
            .launch {
                // A user metadata file takes precedence over the system one; an error is reported
                // only when neither exists.
                if (SystemFileSystem.exists(userAuxModelMetadataFile)) {
                    importAuxModelMetadataFromFile(userAuxModelMetadataFile)
                } else if (SystemFileSystem.exists(systemAuxModelMetadataFile)) {
                    if (SystemFileSystem.exists(systemAuxModelMetadataFile)) {
                        importAuxModelMetadataFromFile(systemAuxModelMetadataFile)
                    }
                } else {
                    addMessage(
                        AIPModelMessageType.ERROR, "Auxiliary model import",
                        "Import file does not exist."
                    )
                }
            }
    }

    /**
     * Read and parse failures are caught and reported here, so the calling coroutine does not
     * fail. The existence check is repeated so the method also reports a missing file when called
     * without a prior check.
     */
    private fun importAuxModelMetadataFromFile(
        auxModelMetadataFile: Path,
        silent: Boolean = false
    ) {
        try {
            if (SystemFileSystem.exists(auxModelMetadataFile)) {
                importAuxModelMetadataFromJsonString(
                    auxModelMetadataFile.readString(),
                    silent
                )
            } else {
                addMessage(
                    AIPModelMessageType.ERROR, "Auxiliary model import",
                    "Import file does not exist:<br>'$auxModelMetadataFile'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR, "Auxiliary model import",
                "Could not import auxiliary model from<br>'$auxModelMetadataFile'."
            )
            log.error(e) { "Exception:" }
        }
    }
}
