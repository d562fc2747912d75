package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.coreModelMetadataVersion
import de.zalrarix.core.files.kxio.isDirectory
import de.zalrarix.core.files.kxio.readString
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Loads and exports AIP core model metadata as JSON; the lateinit paths and names below must be
 * assigned before any import or export runs, or access throws.
 */
internal class AIPModelImpl : AIPModel, KoinComponent {

    private companion object {
        private val log: Logger = Logger("AIPModelImpl")
    }

    private val externalizerService: ExternalizerService = get()
    private val jsonFormat: Json = Json { prettyPrint = true }
    private lateinit var baseGeoInfoUpdateExport: String
    private lateinit var coreModelMetadataName: String
    private lateinit var rootStorageDir: Path
    private lateinit var _exportDir: Path
    private lateinit var modelExportDir: Path
    private val _aipModelState: MutableStateFlow<AIPModelState> = MutableStateFlow(AIPModelState())
    private val userDefinedExportDirKey: String = "userDefinedExportDir"
    private var configuredExportDir: Path? = null

    /**
     * Never throws: a missing file or any failure while reading, decoding or importing becomes an
     * ERROR message plus a log entry.
     */
    private fun importCoreModelMetadataFromFile(jsonFile: Path) {
        try {
            if (SystemFileSystem.exists(jsonFile)) {
                val coreModelMetadataJsonString = jsonFile.readString()
                importCoreModelMetadataFromJsonString(coreModelMetadataJsonString)
            } else {
                when {
                    else -> addMessage(
                        type = AIPModelMessageType.ERROR,
                        title = "Core model import",
                        text = "Import file does not exist:\n'${jsonFile}'."
                    )
                }
            }
        } catch (e: Exception) {
            addMessage(
                type = AIPModelMessageType.ERROR,
                title = "Core model import",
                text ="Could not import core model from\n'${jsonFile}'."
            )
            log.error(e) { "Exception:" }
        }
    }

    private fun importCoreModelMetadataFromJsonString(coreModelMetadataJsonString: String) {
        with(getAipDBManager()) {
            // Decoding happens inside the transaction, so malformed JSON throws before
            // importCoreModelMetadata is reached and propagates to the caller's catch.
            runInsideTransaction {
                val coreModelMetadata =
                    jsonFormat.decodeFromString(CoreModelMetadata.serializer(), coreModelMetadataJsonString)
                importCoreModelMetadata(coreModelMetadata)
            }
        }
    }

    override fun setUserDefinedExportDir(userDefinedExportDir: String?) {
        val userDefinedExportDirPath = userDefinedExportDir?.let { Path(userDefinedExportDir) }
        // A path that is not an existing directory changes nothing: the export directory, stored
        // key and state keep their old values.
        if (userDefinedExportDirPath != null && userDefinedExportDirPath.isDirectory()) {
            _exportDir = userDefinedExportDirPath
            getKeyValueStore().putString(key = userDefinedExportDirKey, value = userDefinedExportDir)
            _aipModelState.update { state ->
                state.copy(userDefinedExportDir = userDefinedExportDir)
            }
        } else if (userDefinedExportDirPath == null) {
            // Clearing the user choice falls back to the configured directory; this throws if
            // configuredExportDir was never set.
            _exportDir = configuredExportDir!!
            getKeyValueStore().remove(key = userDefinedExportDirKey)
            _aipModelState.update { state ->
                state.copy(userDefinedExportDir = null)
            }
        } else {
            addMessage(
                type = AIPModelMessageType.ERROR,
                title = "AIP export",
                text = "The export directory does not exist."
            )
        }
    }

    /**
     * The core and geo-info steps catch their own exceptions and report them, so one failing does
     * not stop the others; this catch sees only errors they let through.
     */
    override fun exportAllPageRelatedMetadata() {
        try {
            exportCoreModelMetadata(
                coreModelMetadata = extractCoreModelMetadata(),
                addMessage = this::addMessage,
                isOldVersion = false
            )
            exportAuxModelMetadata()
            exportAllGeoInfosWhichNeedUpdates(addMessage = this::addMessage)
        } catch (e: Exception) {
            addMessage(
                type = AIPModelMessageType.ERROR,
                title = "AIP export",
                text = "Exporting all AIP page related metadata failed."
            )
            log.error(e) { "Exception:" }
        }
    }

    internal fun extractCoreModelMetadata(): CoreModelMetadata {
        // The exported file is stamped with the current metadata version, not the version of
        // whatever was imported.
        val metadataVersion: String = coreModelMetadataVersion.toString()
        val folders: List<FolderMetadata> =
            getAipDBManager().getAllFolders()
                .map { folder ->
                    FolderMetadata(folder.id, folder.parentId, folder.effectiveIsoDate)
                }
        val pages: List<PageMetadata> =
            getAipDBManager().getAllPages()
                .map { page ->
                    PageMetadata(page.id, page.effectiveIsoDate, page.modifIsoDate, page.headline, page.rotationOffset.toInt())
                }
        val references: List<ReferenceMetadata> =
            getAipDBManager().getAllReferences()
                .map { reference ->
                    ReferenceMetadata(
                        reference.refId,
                        reference.parentId,
                        reference.childId,
                        reference.childIndex.toInt(),
                        reference.title_de,
                        reference.title_en,
                        reference.isFolder,
                        reference.pageIndex?.toInt()
                    )
                }
        return CoreModelMetadata(metadataVersion, folders, pages, references)
    }

    /**
     * With isOldVersion the file goes into an "old-version" subdirectory of modelExportDir,
     * created on demand; modelExportDir itself must already exist.
     */
    internal fun exportCoreModelMetadata(
        coreModelMetadata: CoreModelMetadata,
        addMessage: (AIPModelMessageType, String, String) -> Unit,
        isOldVersion: Boolean = false
    ) {
        try {
            if (SystemFileSystem.exists(modelExportDir)) {
                val fileStorage = if (isOldVersion) {
                    Path(modelExportDir,"old-version")
                } else {
                    modelExportDir
                }
                if (!SystemFileSystem.exists(fileStorage)) {
                    SystemFileSystem.createDirectories(fileStorage)
                }
                val coreModelMetaDataPath = Path(fileStorage, coreModelMetadataName)
                coreModelMetaDataPath.writeString(jsonFormat.encodeToString(coreModelMetadata))
                val outputLocation = with (externalizerService) {
                    // Externalization is skipped when exporting into rootStorageDir; otherwise the
                    // message names the Download folder rather than the local path.
                    if (isExternalizationRequired() && modelExportDir != rootStorageDir) {
                        externalize(coreModelMetaDataPath, true)
                        "'${coreModelMetadataName}' in 'Download' folder"
                    } else {
                        "'${coreModelMetaDataPath}'"
                    }
                }
                addMessage(
                    AIPModelMessageType.INFO,
                    "Core model export",
                    "AIP core model metadata exported to \n${outputLocation}."
                )
            } else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Core model export",
                    "No export directory exists at\n'${modelExportDir}'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Core model export",
                "Could not export AIP core model metadata to\n'${modelExportDir}'."
            )
            log.error(e) { "Exception:" }
        }
    }

    internal fun exportAllGeoInfosWhichNeedUpdates(
        addMessage: (AIPModelMessageType, String, String) -> Unit
    ) {
        try {
            if (SystemFileSystem.exists(modelExportDir)) {
                val updateList = getAipDBManager().getAllGeoInfosWhichNeedUpdates()
                val geoInfoUpdatePath = Path(modelExportDir, baseGeoInfoUpdateExport)
                // sink opens without append, so an existing update file is replaced; use flushes
                // and closes it even if a write throws.
                SystemFileSystem.sink(geoInfoUpdatePath).buffered().use { sink ->
                    sink.writeString("index, name, geoModifIsoDate, metaModifIsoDate\n")
                    // Rows are numbered from zero, so two updates give rows 0 and 1 after the
                    // header.
                    updateList.forEachIndexed { index, infos ->
                        sink.writeString("$index, ${infos.name}, ${infos.geoModifIsoDate}, ${infos.pageModifIsoDate}\n")
                    }
                }
                val outputLocation = with (externalizerService) {
                    if (isExternalizationRequired() && modelExportDir != rootStorageDir) {
                        externalize(geoInfoUpdatePath, true)
                        "'${baseGeoInfoUpdateExport}' in 'Download' folder"
                    } else {
                        "'${geoInfoUpdatePath}'"
                    }
                }
                // An empty list still writes and externalizes a header-only file; only the message
                // differs.
                val exportMessage =
                    if (updateList.size > 0) {
                        "${updateList.size} AIP geo-info updates exported to \n${outputLocation}."
                    } else {
                        "No geo-info updates needed."
                    }
                addMessage(
                    AIPModelMessageType.INFO,
                    "Geo-info export",
                    exportMessage
                )
            } else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Geo-info export",
                    "No export directory exists at\n'${modelExportDir}'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Geo-info export",
                "Could not export geo-info updates to\n'${modelExportDir}'."
            )
            log.error(e) { "Exception:" }
        }
    }

}
