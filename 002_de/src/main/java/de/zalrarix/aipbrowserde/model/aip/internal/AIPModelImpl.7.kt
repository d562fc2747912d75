package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.exportPageDiffs
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.net.ResourceDownloader
import io.ktor.client.HttpClient
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import okio.FileSystem
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Every lateinit property must be assigned before a method reads it, or an
 * UninitializedPropertyAccessException is thrown.
 */
class AIPModelImpl : AIPModel, KoinComponent {

    private lateinit var rootStorageDir: Path
    private lateinit var modelExportDir: Path

    private lateinit var diffOfCoreModelMetadataName: String

    private lateinit var initialDatabaseUrl: String
    private lateinit var initialDatabaseConfigUrl: String
    private lateinit var auxModelMetadataUrl: String

    private lateinit var systemDatabaseFile: Path
    private lateinit var systemDatabaseConfigFile: Path
    private lateinit var systemAuxModelMetadataFile: Path

    private lateinit var httpClient: HttpClient
    private lateinit var userAgent: String

    /**
     * Resolved through Koin when the object is constructed, so Koin must be started before an
     * instance is created.
     */
    private val externalizerService: ExternalizerService = get()

    companion object {
        private val log = Logger(AIPModelImpl::class)
    }

    internal fun exportDiffOfCoreModelMetadata(
        newCoreModelMetadata: CoreModelMetadata,
        oldCoreModelMetadata: CoreModelMetadata,
        auxModelMetadata: AuxModelMetadata,
        addMessage: (AIPModelMessageType, String, String) -> Unit
    ) {
        try {
            // A missing export directory is reported as an error message rather than thrown.
            if (SystemFileSystem.exists(modelExportDir)) {
                val exportFilePath = Path(modelExportDir, diffOfCoreModelMetadataName)
                val diffsByPageId = exportPageDiffs(
                    exportFilePath,
                    newCoreModelMetadata,
                    oldCoreModelMetadata,
                    auxModelMetadata
                ) { true }
                // Exported files outside of the root storage dir have to be made visible in the 'Download' folder.
                val loc = if (externalizerService.isExternalizationRequired() && modelExportDir != rootStorageDir) {
                    externalizerService.externalize(exportFilePath, true)
                    "'${diffOfCoreModelMetadataName}' in 'Download' folder"
                } else {
                    "'${exportFilePath}'"
                }
                // The count is the number of page ids with differences, not the number of
                // individual changes.
                val text = if (diffsByPageId.size > 0) {
                    "${diffsByPageId.size} AIP core model metadata differences exported to \n${loc}."
                } else {
                    "No core model metadata differences found."
                }
                addMessage(
                    AIPModelMessageType.INFO,
                    "Core model diff export", text
                )
            } else {
                addMessage(
                    AIPModelMessageType.ERROR, "Core model diff export",
                    "No export directory exists at\n'${modelExportDir}'."
                )
            }
        } catch (e: Exception) {
            // Any exception, including one from externalize, ends up here. The message names the
            // export directory, not the file.
            addMessage(
                AIPModelMessageType.ERROR, "Core model diff export",
                "Could not export core model metadata differences to\n'${modelExportDir}'."
            )
            log.error(e) { "Exception:" }
        }
    }

    private suspend fun collectInitialDatabaseFromServer() {
        try {
            addMessage(
                AIPModelMessageType.INFO, "Initialization",
                "Initializing internal database. This may take a while. Please be patient."
            )
            log.debug { "Fetching initial database config from: '$initialDatabaseConfigUrl'" }
            val systemDatabaseConfigFileOkioPath = systemDatabaseConfigFile.toOkioPath()
            val fileSystem = FileSystem.SYSTEM
            // The config is fetched before the database. A failure here skips the database
            // download and goes straight to the catch block.
            ResourceDownloader(
                httpClient, userAgent
            ).downloadResource(
                initialDatabaseConfigUrl, null, { data: ByteArray ->
                    fileSystem.write(systemDatabaseConfigFileOkioPath) { write(data) }
                }, { message: String ->
                    addMessage(AIPModelMessageType.ERROR, "Initialization", message)
                },
                if (fileSystem.exists(systemDatabaseConfigFileOkioPath)) {
                    // A missing file or an unknown modification time is both passed as 0L.
                    fileSystem.metadata(
                        systemDatabaseConfigFileOkioPath
                    ).lastModifiedAtMillis ?: 0L
                } else {
                    0L
                }
            )
            // Holds the highest whole percent already logged, so a debug line is written only when
            // the percent rises. For example, progress 0.257 logs 25%, and a later 0.259 (also 25)
            // logs nothing.
            var reportedProgress = 0
            log.debug { "Fetching initial database from: '$initialDatabaseUrl'" }
            val systemDatabaseFileOkioPath = systemDatabaseFile.toOkioPath()
            ResourceDownloader(
                httpClient, userAgent
            ).downloadResource(
                initialDatabaseUrl,
                { progress: Float ->
                    val percent = (progress * 100).toInt()
                    if (percent > reportedProgress) {
                        reportedProgress = percent
                        log.debug { "Initial database download progress: $percent%" }
                    }
                },
                { data: ByteArray ->
                    fileSystem.write(systemDatabaseFileOkioPath) { write(data) }
                }, { message: String ->
                    addMessage(AIPModelMessageType.ERROR, "Initialization", message)
                },
                if (fileSystem.exists(systemDatabaseFileOkioPath)) {
                    fileSystem.metadata(
                        systemDatabaseFileOkioPath
                    ).lastModifiedAtMillis ?: 0L
                } else {
                    0L
                }
            )
        } catch (e: Exception) {
            // Never keep a partially downloaded database around.
            if (SystemFileSystem.exists(systemDatabaseFile)) {
                // Only the database file is removed. A config file written by the first download
                // stays in place.
                SystemFileSystem.delete(systemDatabaseFile)
            }
            // Failures are reported through addMessage and swallowed, so the caller carries on
            // afterwards.
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch initial database from server.")
            log.error(e) { "Exception:" }
        }
    }

    private suspend fun collectAuxModelMetadataFromServer() {
        try {
            log.debug { "Fetching auxiliary model metadata from: '$auxModelMetadataUrl'" }
            val systemAuxModelMetadataFileOkioPath = systemAuxModelMetadataFile.toOkioPath()
            val fileSystem = FileSystem.SYSTEM
            ResourceDownloader(
                httpClient, userAgent
            ).downloadResource(
                auxModelMetadataUrl, null, { data: ByteArray ->
                    fileSystem.write(systemAuxModelMetadataFileOkioPath) { write(data) }
                }, { message: String ->
                    addMessage(AIPModelMessageType.ERROR, "Initialization", message)
                },
                if (fileSystem.exists(systemAuxModelMetadataFileOkioPath)) {
                    fileSystem.metadata(
                        systemAuxModelMetadataFileOkioPath
                    ).lastModifiedAtMillis ?: 0L
                } else {
                    0L
                }
            )
        } catch (e: Exception) {
            // Unlike the database path, an existing metadata file is left untouched on failure.
            // The error is reported and not rethrown.
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch auxiliary model metadata from server.")
            log.error(e) { "Exception:" }
        }
    }

    override suspend fun exportTripKit(
        tripKitConfig: ByteArray,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        // Decodes as UTF-8. Malformed byte sequences become replacement characters instead of
        // throwing.
        val tripKitConfigString = tripKitConfig.decodeToString()
        doExportTripKit(tripKitConfigString, progress, defaultExportDirectory, sendToBackground)
    }

}
