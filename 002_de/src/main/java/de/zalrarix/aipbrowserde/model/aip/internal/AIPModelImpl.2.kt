package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporter
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporterImpl
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ServerDelay
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporter
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.core.files.kxio.isDirectory
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.core.store.KeyValueStore
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Every lateinit member is set only in configure, so configure must run before any other member is
 * used; otherwise reads throw UninitializedPropertyAccessException.
 */
internal class AIPModelImpl(private val externalizerService: ExternalizerService, htmlScraperFactory: HTMLScraperFactory, private val databaseDriverFactory: DatabaseDriverFactory) : AIPModel,
    KoinComponent {

    private val youWereBlockedFilterText: String = "Access denied"
    private val youWereBlockedMessage = AIPModelMessage(
        type = AIPModelMessageType.ERROR,
        title = "AIP update",
        text = "Your current IP address was blocked by the DFS server.<br>You probably tried to download too much data from the server.<br>You can try to get a new IP address or use a VPN to continue."
    )

    private var downloadInitialDatabaseFromServer = false
    /**
     * Evaluated once at construction from the flag's initial value (false), so the format is PNG;
     * changing the flag later does not change it.
     */
    private val imageDatabaseFormat =  if(downloadInitialDatabaseFromServer) ImageDatabaseFormat.JPEG else ImageDatabaseFormat.PNG
    private val tripKitConfigName = "trip-kit-config.json"

    /**
     * The exporter and the page image provider both get these 4096 x 4096 bounds, so they work to
     * the same size.
     */
    private val pageImgFitWidth = 4096.0
    private val pageImgFitHeight = 4096.0

    private var coroutineScope: CoroutineScope? = null

    private val jsonFormat: Json = Json { configureJsonFormat(this) }

    private val aipImporter: AIPImporter = AIPImporter(htmlScraperFactory)
    internal val aipPageExporter: AIPPageExporter = AIPPageExporterImpl(pageImgFitWidth, pageImgFitHeight)

    private lateinit var softwareUpdateUrl: String
    private lateinit var baseGeoInfoUpdateExport: String
    private lateinit var coreModelMetadataName: String
    private lateinit var coreModelMetadataUrl: String
    private lateinit var diffOfCoreModelMetadataName: String
    private lateinit var auxModelMetadataName: String
    private lateinit var auxModelMetadataUrl: String
    private lateinit var databaseConfigName: String
    private lateinit var initialDatabaseConfigUrl: String
    private lateinit var databaseName: String
    private lateinit var initialDatabaseUrl: String

    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper

    private lateinit var httpClient: HttpClient
    private lateinit var userAgent: String

    private lateinit var rootStorageDir: Path
    private lateinit var _exportDir: Path
    private lateinit var modelExportDir: Path
    private lateinit var systemCoreModelMetadataFile: Path
    private lateinit var userAuxModelMetadataFile: Path
    private lateinit var systemAuxModelMetadataFile: Path
    private lateinit var systemDatabaseFile: Path
    private lateinit var systemDatabaseConfigFile: Path
    private lateinit var tripKitConfigFile: Path

    /**
     * Throws NullPointerException while _aipDBManager is still null, so it may only be read once
     * that field has been set.
     */
    private val aipDBManager: AIPDBManager
        get() = _aipDBManager!!

    private lateinit var doNotGoToSleep: (Boolean) -> Unit

    private var _aipDBManager: AIPDBManager? = null
    private var needsInitialization = true

    private val _aipModelState = MutableStateFlow(AIPModelState())
    override val aipModelState: StateFlow<AIPModelState> = _aipModelState.asStateFlow()

    override val pageImageProvider: PageImageProvider = PageImageProviderImpl(pageImgFitWidth, pageImgFitHeight)

    private val keyValueStore: KeyValueStore  by inject()
    private val userDefinedExportDirKey = "userDefinedExportDir"

    override val exportDir: Path
        get() = _exportDir

    private var configuredExportDir: Path? = null

    private val _geoReferenceUpdateState = MutableStateFlow(GeoReferenceUpdate("", null))

    private var runningTripKitExporter: AIPTripKitExporter? = null

    private val serverDelay = ServerDelay()

    override fun configure(
        aipVariant: AIPVariant,
        rootStorageDir: String,
        exportDir: String?,
        httpClient: HttpClient,
        userAgent: String,
        coroutineScope: CoroutineScope,
        doNotGoToSleep: (doNotGoToSleep: Boolean) -> Unit
    ) {
        _aipModelState.update { it.copy(aipVariant = aipVariant) }
        // The lowercase name goes into file names and the uppercase name into the URL path, e.g. a
        // variant named Abc gives "aip-de-abc.db" in the "ABC" folder.
        val aipVarExtLower = aipVariant.name.lowercase()
        val aipVarExtUpper = aipVariant.name.uppercase()
        this.coroutineScope = coroutineScope
        this.rootStorageDir = Path(rootStorageDir)
        // An explicit exportDir wins; with null, the default is "exportDir" under the root storage
        // directory.
        configuredExportDir = when (exportDir != null) {
            true -> Path(exportDir)
            else -> Path(rootStorageDir, "exportDir")
        }
        // Starts from the configured directory; a stored user directory below may replace it.
        _exportDir = configuredExportDir!!
        // A stored directory that no longer exists is removed from the store, so the error appears
        // once and the default stays in use.
        keyValueStore.getStringOrNull(userDefinedExportDirKey)?.let {
            val userDefinedExportDir = Path(it)
            if(userDefinedExportDir.isDirectory()) {
                _exportDir = userDefinedExportDir
                // The model state shows only the user-defined directory; with the default, its
                // exportDir is left unchanged.
                _aipModelState.update { state -> state.copy(exportDir = it) }
            } else {
                keyValueStore.remove(userDefinedExportDirKey)
                addMessage(AIPModelMessageType.ERROR, "Initialization", "The user defined export directory does not exist and will be reset to the default value.")
            }
        }
        // Model exports go to the root storage directory, not to the export directory.
        modelExportDir = this.rootStorageDir
        this.httpClient = httpClient
        this.userAgent = userAgent

        this.softwareUpdateUrl =
            "https://vendor.example/products/AIPBrowserDE/help/AIPBrowserDE.html#_installation"
        this.baseGeoInfoUpdateExport = "aip-de-$aipVarExtLower-geo-info-updates-required.csv"
        this.coreModelMetadataName = "aip-de-$aipVarExtLower-core-model-metadata.json"
        this.coreModelMetadataUrl =
            "https://vendor.example/OpenData/AIPBrowserDE/V2/$aipVarExtUpper/$coreModelMetadataName"
        this.diffOfCoreModelMetadataName =
            "aip-de-$aipVarExtLower-core-model-metadata-diff.csv"
        this.auxModelMetadataName = "aip-de-$aipVarExtLower-aux-model-metadata.json"
        this.auxModelMetadataUrl =
            "https://vendor.example/OpenData/AIPBrowserDE/V2/$aipVarExtUpper/$auxModelMetadataName"
        this.databaseConfigName = "aip-de-$aipVarExtLower-config.json"
        this.initialDatabaseConfigUrl =
            "https://vendor.example/OpenData/AIPBrowserDE/V2/$aipVarExtUpper/$databaseConfigName"
        this.databaseName =
            "aip-de-$aipVarExtLower.db"
        this.initialDatabaseUrl =
            "https://vendor.example/OpenData/AIPBrowserDE/V2/$aipVarExtUpper/$databaseName"
        // System files live under the root storage directory, while the user aux metadata and the
        // trip kit config follow _exportDir. They are built after the override, so they use the
        // user directory when one applies.
        this.systemCoreModelMetadataFile = Path(this.rootStorageDir, coreModelMetadataName)
        this.systemAuxModelMetadataFile = Path(this.rootStorageDir, auxModelMetadataName)
        this.userAuxModelMetadataFile = Path(_exportDir, auxModelMetadataName)
        this.systemDatabaseConfigFile = Path(this.rootStorageDir, databaseConfigName)
        this.systemDatabaseFile = Path(this.rootStorageDir, databaseName)
        this.tripKitConfigFile = Path(_exportDir, tripKitConfigName)

        this.doNotGoToSleep = doNotGoToSleep
    }

    companion object {
        private val log: Logger = logging()
    }

}
