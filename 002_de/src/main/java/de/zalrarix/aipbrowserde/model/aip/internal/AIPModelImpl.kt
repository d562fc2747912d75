/*
 * Acts as the AIP model. It keeps a local database of AIP folders, pages, references, page images
 * and georeferences, and fills it from JSON metadata files on the open-data server or from the
 * origin site through the importer. It publishes results, settings and user messages through the
 * aipModelState flow. configure must run first, because it sets the paths, URLs, HTTP client and
 * coroutine scope that the other methods read; initialize then creates the AIPDBManager that
 * selection, export and setter methods rely on. Long operations run in the configured scope and
 * raise isUpdatingDatabase while they work. Selecting a page downloads missing or outdated images
 * on demand and checks them against the stored georeference.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.GetAllGeoInfosWhichNeedUpdates
import de.zalrarix.aipbrowserde.ServerUrls
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import de.zalrarix.aipbrowserde.model.aip.PageImageResult
import de.zalrarix.aipbrowserde.model.aip.SelectionResult
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporter
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporterImpl
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.PDFPageInfo
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageRotation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import de.zalrarix.aipbrowserde.model.aip.internal.meta.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.Version
import de.zalrarix.aipbrowserde.model.aip.internal.meta.auxModelMetadataVersion
import de.zalrarix.aipbrowserde.model.aip.internal.meta.coreModelMetadataVersion
import de.zalrarix.aipbrowserde.model.aip.internal.meta.exportPageDiffs
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ServerDelay
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.aipTypeOfPermId
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrEntryURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrEntryURL
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporter
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporterFFCP
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitExporterNative
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.AIPTripKitInteractionModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitType
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.files.kxio.isDirectory
import de.zalrarix.core.files.kxio.readString
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.images.getMetadata
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.core.net.ResourceDownloader
import de.zalrarix.core.progress.BasicProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.progress.ProgressReporter
import de.zalrarix.core.store.KeyValueStore
import io.ktor.client.HttpClient
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import okio.FileSystem
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Trip-kit config files are accepted when their major version equals this one and their minor
 * version is not greater. So 1.0.0 and 1.0.9 pass, while 1.1.0 and 2.0.0 are rejected; the patch
 * part is never compared.
 */
val tripKitConfigVersion = SemVer.parse("1.0.3")

/**
 * Besides the injected externalizer, scraper factory and database driver factory, the model pulls
 * the KeyValueStore from Koin, which is why it is a KoinComponent. The scraper factory only builds
 * the AIPImporter below and is not kept as a property.
 */
internal class AIPModelImpl(private val externalizerService: ExternalizerService, htmlScraperFactory: HTMLScraperFactory, private val databaseDriverFactory: DatabaseDriverFactory) : AIPModel,
    KoinComponent {

    // Text searched for inside exception messages. checkForBeingBlocked adds youWereBlockedMessage
    // when a failure message contains it, so a server refusal is reported with advice and not only
    // with the generic error.
    private val youWereBlockedFilterText: String = "Access denied"
    private val youWereBlockedMessage = AIPModelMessage(
        type = AIPModelMessageType.ERROR,
        title = "AIP update",
        text = "Your current IP address was blocked by the DFS server.<br>You probably tried to download too much data from the server.<br>You can try to get a new IP address or use a VPN to continue."
    )

    // Decides whether doCoreInitialize downloads a ready-made database file from the open-data
    // server when no local one exists. It is also read once, during construction, to choose the
    // image format below.
    private var downloadInitialDatabaseFromServer = false
    // Evaluated at construction. With the flag false at that moment the format is PNG, and
    // assigning the flag later does not change this value.
    private val imageDatabaseFormat =  if(downloadInitialDatabaseFromServer) ImageDatabaseFormat.JPEG else ImageDatabaseFormat.PNG
    // Only the file name; configure resolves it against the export directory that is in effect at
    // that time.
    private val tripKitConfigName = "trip-kit-config.json"

    // Bounding box in pixels handed to both the page exporter and the page image provider, and
    // passed again to every PDF export. Shown and exported pages are therefore fitted to the same
    // 4096 by 4096 limit.
    private val pageImgFitWidth = 4096.0
    private val pageImgFitHeight = 4096.0

    // Null until configure sets it. Each background operation dereferences it with !!, so calling
    // one before configure throws a NullPointerException instead of launching.
    private var coroutineScope: CoroutineScope? = null

    // ignoreUnknownKeys lets a file be decoded first as a bare Version to read only its version
    // field, and lets older code read newer files that carry extra fields. coerceInputValues maps
    // nulls and unknown enum values onto property defaults. explicitNulls = false leaves null
    // properties out of exported JSON.
    private val jsonFormat: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    // Reads the origin site; its methods are passed into AIPDBManager as callbacks for folder,
    // page and full-model resolution.
    private val aipImporter: AIPImporter = AIPImporter(htmlScraperFactory)
    // Internal so that the trip-kit interaction model built in doExportTripKitNoBackground can
    // share this exporter.
    internal val aipPageExporter: AIPPageExporter = AIPPageExporterImpl(pageImgFitWidth, pageImgFitHeight)

    // Every lateinit name, URL and path from here on is set in configure; reading any of them
    // before configure throws UninitializedPropertyAccessException.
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

    // Assigned in doCoreInitialize only when both system metadata files exist. Until then,
    // aerodrome locations, page rotations and ICAO extracts are not available through it.
    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper

    private lateinit var httpClient: HttpClient
    private lateinit var userAgent: String

    private lateinit var rootStorageDir: Path
    private lateinit var _exportDir: Path
    private lateinit var modelExportDir: Path
    private lateinit var systemCoreModelMetadataFile: Path
    // A getter, not a stored path, so each read reflects the current _exportDir, including a
    // user-defined directory chosen after configure.
    private val userAuxModelMetadataFile: Path get() = Path(_exportDir, auxModelMetadataName)
    private lateinit var systemAuxModelMetadataFile: Path
    private lateinit var systemDatabaseFile: Path
    private lateinit var systemDatabaseConfigFile: Path
    private lateinit var tripKitConfigFile: Path

    // Non-null only after doCoreInitialize has created the manager; before that, any method that
    // reads this getter throws a NullPointerException. dispose releases the manager but keeps the
    // reference.
    private val aipDBManager: AIPDBManager
        get() = _aipDBManager!!

    // Set in configure. doExportTripKitNoBackground calls it with true before exporting and with
    // false in its finally block.
    private lateinit var doNotGoToSleep: (Boolean) -> Unit

    private var _aipDBManager: AIPDBManager? = null
    // Guards initialize against running twice. It is cleared on the first call and set again only
    // by dispose.
    private var needsInitialization = true

    // Every change goes through update with a copy of the previous state, so concurrent coroutines
    // changing different fields do not overwrite each other's changes.
    private val _aipModelState = MutableStateFlow(AIPModelState())
    override val aipModelState: StateFlow<AIPModelState> = _aipModelState.asStateFlow()

    // Cleared by core initialization, by both core model resets and by dispose, so the cached
    // images are dropped in those paths together with the model they came from.
    override val pageImageProvider: PageImageProvider = PageImageProviderImpl(pageImgFitWidth, pageImgFitHeight)

    private val keyValueStore: KeyValueStore  by inject()
    // Key under which the chosen export directory is persisted, so the choice survives restarts
    // and is checked again in configure.
    private val userDefinedExportDirKey = "userDefinedExportDir"

    override val exportDir: Path
        get() = _exportDir

    // The export directory from configure, either the explicit one or the default under root
    // storage; setUserDefinedExportDir(null) falls back to it.
    private var configuredExportDir: Path? = null

    // Georeference writes reach the collector in doPostInitialize through this flow. A StateFlow
    // keeps only the latest value: a new update replaces one not yet processed, and an update
    // equal to the current value is not delivered again. The collector ignores the blank initial
    // page id.
    private val _geoReferenceUpdateState = MutableStateFlow(GeoReferenceUpdate("", null))

    // Set while a trip-kit export runs, so that cancelTripKitExport can reach it and a second
    // export is refused.
    private var runningTripKitExporter: AIPTripKitExporter? = null

    // Waited on before every high-res image request in loadPageHighResImageFromServer, to space
    // out calls to the server.
    private val serverDelay = ServerDelay()

    // Must be called before initialize and before any other method. It derives every file name and
    // URL from the variant name, picks the export directory, and stores the HTTP client, user
    // agent, scope and sleep callback. Calling it again recomputes all of these but does not
    // recreate the database manager.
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
        val aipVarExtLower = aipVariant.name.lowercase()
        val aipVarExtUpper = aipVariant.name.uppercase()
        this.coroutineScope = coroutineScope
        this.rootStorageDir = Path(rootStorageDir)
        // With exportDir null the default is '<rootStorageDir>/exportDir'. The result is kept in
        // configuredExportDir as the fallback for setUserDefinedExportDir(null).
        configuredExportDir = when (exportDir != null) {
            true -> Path(exportDir)
            else -> Path(rootStorageDir, "exportDir")
        }
        _exportDir = configuredExportDir!!
        // A stored user directory wins only if it is still a directory. Otherwise the stored key
        // is removed, an error message is queued, and the configured directory stays in effect.
        keyValueStore.getStringOrNull(userDefinedExportDirKey)?.let {
            val userDefinedExportDir = Path(it)
            if(userDefinedExportDir.isDirectory()) {
                _exportDir = userDefinedExportDir
                // The model state shows only the user-defined directory; with the default, its
                // userDefinedExportDir is left unchanged.
                _aipModelState.update { state -> state.copy(userDefinedExportDir = it) }
            } else {
                keyValueStore.remove(userDefinedExportDirKey)
                addMessage(AIPModelMessageType.ERROR, "Initialization", "The user defined export directory does not exist and will be reset to the default value.")
            }
        }
        // Core model, aux model, geo-info and diff exports go to the root storage directory, not
        // to _exportDir.
        modelExportDir = this.rootStorageDir
        this.httpClient = httpClient
        this.userAgent = userAgent

        // All names below are built from the variant name, in lower case for file names and upper
        // case for the server folder. For a variant named Vfr, the database becomes
        // 'aip-de-vfr.db', fetched from '<openData>/VFR/aip-de-vfr.db'.
        this.softwareUpdateUrl =
            "https://vendor.example/products/AIPBrowserDE/help/AIPBrowserDE.html#_installation"
        this.baseGeoInfoUpdateExport = "aip-de-$aipVarExtLower-geo-info-updates-required.csv"
        this.coreModelMetadataName = "aip-de-$aipVarExtLower-core-model-metadata.json"
        this.coreModelMetadataUrl =
            "${ServerUrls.openData}/$aipVarExtUpper/$coreModelMetadataName"
        this.diffOfCoreModelMetadataName =
            "aip-de-$aipVarExtLower-core-model-metadata-diff.csv"
        this.auxModelMetadataName = "aip-de-$aipVarExtLower-aux-model-metadata.json"
        this.auxModelMetadataUrl =
            "${ServerUrls.openData}/$aipVarExtUpper/$auxModelMetadataName"
        this.databaseConfigName = "aip-de-$aipVarExtLower-config.json"
        this.initialDatabaseConfigUrl =
            "${ServerUrls.openData}/$aipVarExtUpper/$databaseConfigName"
        this.databaseName =
            "aip-de-$aipVarExtLower.db"
        this.initialDatabaseUrl =
            "${ServerUrls.openData}/$aipVarExtUpper/$databaseName"
        // System files live under the root storage directory, while the trip kit config follows
        // _exportDir (the user aux metadata file follows it on every read). It is built after the
        // override, so it uses the user directory when one applies.
        this.systemCoreModelMetadataFile = Path(this.rootStorageDir, coreModelMetadataName)
        this.systemAuxModelMetadataFile = Path(this.rootStorageDir, auxModelMetadataName)
        this.systemDatabaseConfigFile = Path(this.rootStorageDir, databaseConfigName)
        this.systemDatabaseFile = Path(this.rootStorageDir, databaseName)
        this.tripKitConfigFile = Path(_exportDir, tripKitConfigName)

        this.doNotGoToSleep = doNotGoToSleep
    }

    // Runs core initialization once. In background mode the caller returns at once, and
    // post-initialization follows core initialization in the same coroutine. Otherwise runBlocking
    // holds the caller until the database is ready, and only the georeference collector is
    // launched. A second call without dispose only logs an error.
    override fun initialize(sendToBackground: Boolean) {
        if (needsInitialization) {
            needsInitialization = false
            // The busy flag is published before core initialization has run, in both modes.
            _aipModelState.update { state -> state.copy(isUpdatingDatabase = true) }

            if (sendToBackground) {
                // start initialization in the background and leave immediately
                coroutineScope!!.launch {
                    // perform core initialization first
                    doCoreInitialize()

                    // continue with post-initialization as soon as possible
                    doPostInitialize()
                }
            }
            else {
                // runBlocking blocks the calling thread, so the synchronous mode suits only
                // threads that may wait for downloads and the database import.
                runBlocking {
                    // perform core initialization synchronously
                    doCoreInitialize()
                }

                // start post-initialization in the background as soon as possible
                coroutineScope!!.launch {
                    doPostInitialize()
                }
            }
        }
        else {
            log.error() { "Unintended re-initialization of AIP model." }
        }
    }

    // Builds the model in a fixed order. It clears the image cache, optionally downloads the
    // initial database, creates AIPDBManager, purges and reloads the core model, fetches and
    // auto-imports the aux metadata, wraps both metadata files, and then runs the update and
    // consistency checks. Any exception ends the sequence early and is reported as one
    // initialization error.
    private suspend fun doCoreInitialize() {

        try {

            pageImageProvider.clear()

            // Only when the flag is set and no local database file exists yet; an existing file is
            // used as it is.
            if (downloadInitialDatabaseFromServer && !SystemFileSystem.exists(systemDatabaseFile)) {
                collectInitialDatabaseFromServer()
            }

            // The manager receives the config and database file paths as strings under the root
            // storage directory, the same files the initial download writes.
            _aipDBManager = AIPDBManager(
                databaseDriverFactory,
                imageDatabaseFormat,
                "${rootStorageDir}/${databaseConfigName}",
                "${rootStorageDir}/${databaseName}",
                aipModelState.value.aipVariant
            )
            // Rebuilds the core model from the server metadata file after a purge, keeping the
            // user's page rotations.
            doResetAIPCoreModel()

            // The aux metadata file is refreshed from the server first, so the automatic import
            // below reads the newest copy. That import runs silently and logs its summary instead
            // of adding messages.
            collectAuxModelMetadataFromServer()
            if (aipDBManager.useGeoRefAutomaticImport) {
                var noGeoInfosLoadedYet = true
                if (SystemFileSystem.exists(systemAuxModelMetadataFile)) {
                    importAuxModelMetadataFromFile(systemAuxModelMetadataFile, true)
                }
            }

            // The wrapper needs both system metadata files. If either is missing, only an error
            // message is added and the wrapper stays unassigned.
            if (SystemFileSystem.exists(systemCoreModelMetadataFile) && SystemFileSystem.exists(systemAuxModelMetadataFile)) {
                aipMetaModelWrapper = AIPMetaModelWrapper(
                    systemCoreModelMetadataFile,
                    systemAuxModelMetadataFile,
                    aipModelState.value.aipVariant,
                    false
                )
            } else {
                addMessage(AIPModelMessageType.ERROR, "Initialization", "Cannot initialize aerodrome manager.")
            }

            // The update check and the geo-info check write into one list, which is added to the
            // state in a single update.
            val messages = mutableListOf<AIPModelMessage>()
            databaseUpdateNecessary(messages)
            checkGeoInfoConsistency(messages)
            addMessages(messages)

            // A completed initialization clears the current selection.
            _aipModelState.update { s: AIPModelState ->
                s.copy(
                    lastStateUpdate = Clock.System.now(),
                    isUpdatingDatabase = false,
                    currentEffectiveIsoDate = aipDBManager.effectiveIsoDateOfRootReference,
                    rootReference = aipDBManager.rootReference,
                    geoRefVfrNav = aipDBManager.useGeoRefVfrNav,
                    geoRefSimpleVfr = aipDBManager.useGeoRefSimpleVfr,
                    geoRefEsri = aipDBManager.useGeoRefEsri,
                    geoRefTiff = aipDBManager.useGeoRefTiff,
                    geoRefPdf = aipDBManager.useGeoRefPdf,
                    geoRefMpCoPilot = aipDBManager.useGeoRefMpCoPilot,
                    geoRefPreTransformImages = aipDBManager.useGeoRefPreTransformImages,
                    geoRefOverwriteOnImport = aipDBManager.useGeoRefOverwriteOnImport,
                    geoRefAutomaticImport = aipDBManager.useGeoRefAutomaticImport,
                    language = aipDBManager.language,
                    selection = AIPModelSelection(),
                    aerodromeLocations = aipMetaModelWrapper.aerodromeLocations.toPersistentMap()
                )
            }

            // The statistics run inside the debug log lambda, so the extra database walk happens
            // only if the logger evaluates that lambda.
            log.debug {
                collectModelStatistics()
                "AIP model initialized."
            }

        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR, "Initialization", "Configuration of local AIP database failed."
            )
            log.error(e) { "Exception:" }
        } finally {
            // Initialization has ended, whether it succeeded or not.
            _aipModelState.update {
                it.copy(
                    isUpdatingDatabase = false
                )
            }
        }
    }

    // Does not return on its own: collecting a StateFlow does not complete, so this coroutine
    // lives as long as the configured scope. Each non-blank update is written to the database. A
    // failure only produces a message, and collection continues with the next value.
    private suspend fun doPostInitialize() {

        _geoReferenceUpdateState.collect { s ->
            if (s.pageId.isNotBlank()) {
                try {
                    setGeoReferenceOfPage(s.pageId, s.geoReference)
                } catch (e: Exception) {
                    addMessage(
                        AIPModelMessageType.ERROR, "Page georeference", "Could not set georeference of selected page."
                    )
                    log.error(e) { "Exception:" }
                }
            }
        }
    }

    // Fetches the core model metadata file into the root storage directory and imports it inside
    // processResponse, so the database is filled as soon as the response is written. Network
    // failures arrive through handleNetworkError as a message; other exceptions reach the catch
    // below.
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
                    fileSystem.metadata(systemCoreModelMetadataFileOkioPath).lastModifiedAtMillis ?: 0L
                } else 0L
            )
            // Offline fallback. If no download happened but a local copy exists and the database
            // holds no pages, as right after the purge in doResetAIPCoreModel, the local file is
            // imported so the model is not left empty.
            if (SystemFileSystem.exists(systemCoreModelMetadataFile) && aipDBManager.allPages.isEmpty()) {
                importCoreModelMetadataFromFile(systemCoreModelMetadataFile)
            }
        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch AIP core model from server.")
            log.error(e) { "Exception:" }
        }
    }

    // Purge-and-reload used during initialization. The rotation list is read before
    // purgeAIPCoreModel, so it reflects the model as it was before the purge.
    private suspend fun doResetAIPCoreModel() {
        pageImageProvider.clear()
        val allRotatedPages = aipDBManager.allRotatedPages
        aipDBManager.purgeAIPCoreModel()

        collectAIPCoreModelFromServer()
        // The page rotations stored before the purge outlive it, as in the reset from the origin.
        allRotatedPages.forEach { aipDBManager.updatePageRotation(it.rotationOffset.toInt(), it.id) }

        // Called after the reload, so the manager's link resolution starts over for the new model.
        aipDBManager.resetLinkResolution()
    }

    // In background mode, the reset and all exports run in the scope with the busy flag set, and
    // failures become a message. The finally block refreshes the root reference and clears the
    // selection whether or not the reset succeeded. In synchronous mode none of this bookkeeping
    // happens, and exceptions reach the caller.
    override fun resetAIPCoreModelFromOrigin(
        progress: CountingProgress,
        sendToBackground: Boolean
    ) {
        if (sendToBackground) {
            _aipModelState.update { it.copy(isUpdatingDatabase = true) }
            val scope = coroutineScope!!
            scope.launch {
                try {
                    doResetAIPCoreModelFromOriginWithExport(progress)
                } catch (e: Exception) {
                    addMessage(AIPModelMessageType.ERROR, "AIP update", "Updating AIP table of contents failed.")
                    log.error(e) { "Exception:" }
                } finally {
                    _aipModelState.update {
                        it.copy(
                            lastStateUpdate = Clock.System.now(),
                            rootReference = aipDBManager.rootReference,
                            isUpdatingDatabase = false,
                            selection = AIPModelSelection()
                        )
                    }
                    _aipModelState.update {
                        it.copy(
                            isUpdatingDatabase = false
                        )
                    }
                }
            }
        } else {
            doResetAIPCoreModelFromOriginWithExport(progress)
        }
    }

    // Order matters. The old metadata is extracted and saved to the 'old-version' folder before
    // the reset replaces it, and the new metadata is extracted afterwards. The diff below
    // therefore compares the model before and after the same reset.
    private fun doResetAIPCoreModelFromOriginWithExport(progress: CountingProgress) {
        val oldCoreModelMetadata = extractCoreModelMetadata()
        exportCoreModelMetadata(oldCoreModelMetadata, ::addMessage, isOldVersion = true)
        // The language only selects the German or English text of the progress messages.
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

    // Rebuilds the core model from the origin site through the importer, not from the server
    // metadata. It purges the model and image cache, lets the manager drive resolveAllFolders with
    // a progress callback, then restores rotations and resets link resolution. The elapsed time is
    // measured on a monotonic clock and logged.
    internal fun doResetAIPCoreModelFromOrigin(progress: CountingProgress, language: AIPLang) {
        val timeMark = TimeSource.Monotonic.markNow()
        val allRotatedPages = aipDBManager.allRotatedPages
        progress.progress(counter = 0, message = "Purge AIP core model.")
        pageImageProvider.clear()
        aipDBManager.purgeAIPCoreModel()
        progress.progress(counter = 0, message = "Start collecting AIP model from origin.")
        // Each import step reports a counter with a German and an English text; doIt picks one of
        // them by the language captured when the reset started.
        aipDBManager.collectAIPCoreModelFromOrigin(importProgress = ImportProgress { current, deMsg, enMsg ->
                doIt(progress, language, current, deMsg, enMsg)
            },
            resolveAllFolders = aipImporter::resolveAllFolders
            )

        // Restore the page rotations which existed before the purge:
        allRotatedPages.forEach {
            aipDBManager.updatePageRotation(
                rotationOffset = it.rotationOffset.toInt(),
                id = it.id
            )
        }
        aipDBManager.resetLinkResolution()
        timeMark.elapsedNow().also { elapsedTime ->
            log.info { "Reset AIP core model from origin in $elapsedTime" }
        }
    }

    // Reads the file and imports it in one transaction. A missing file adds an error message; any
    // read, decode or database failure is caught and reported with the file path.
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

    // Runs importCoreModelMetadataTransaction with the transaction-scoped manager, so its deletes
    // and inserts share one transaction.
    private fun importCoreModelMetadataFromJsonString(coreModelMetadataJsonString: String) {
        with(aipDBManager) {
            // Decoding happens inside the transaction, so malformed JSON throws before anything
            // is stored and propagates to the caller's catch.
            runInsideTransaction {
                importCoreModelMetadataTransaction(coreModelMetadataJsonString, this)
            }
        }
    }

    // There are three cases. An existing directory becomes the export directory and is persisted.
    // Null reverts to the configured directory and removes the stored key. A path that is not a
    // directory only adds an error message and changes nothing.
    override fun setUserDefinedExportDir(userDefinedExportDir: String?) {
        val userDefinedExportDirPath = userDefinedExportDir?.let { Path(userDefinedExportDir) }
        if (userDefinedExportDirPath != null && userDefinedExportDirPath.isDirectory()) {
            _exportDir = userDefinedExportDirPath
            keyValueStore.putString(key = userDefinedExportDirKey, value = userDefinedExportDir)
            _aipModelState.update { state ->
                state.copy(userDefinedExportDir = userDefinedExportDir)
            }
        } else if (userDefinedExportDirPath == null) {
            _exportDir = configuredExportDir!!
            keyValueStore.remove(key = userDefinedExportDirKey)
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

    // Writes the core model, aux model and geo-info update files in sequence. Each export catches
    // its own errors, so this catch only sees failures outside them, such as while extracting the
    // core model.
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

    // Takes a snapshot of the database in the serialisable metadata form, tagged with the current
    // core model version. Database Long values, such as rotation offset, child index and page
    // index, are narrowed to Int.
    internal fun extractCoreModelMetadata(): CoreModelMetadata {
        val metadataVersion: String = coreModelMetadataVersion.toString()
        val folders: List<FolderMetadata> =
            aipDBManager.allFolders
                .map { folder ->
                    FolderMetadata(folder.id, folder.parentId, folder.effectiveIsoDate)
                }
        val pages: List<PageMetadata> =
            aipDBManager.allPages
                .map { page ->
                    PageMetadata(page.id, page.effectiveIsoDate, page.modifIsoDate, page.headline, page.rotationOffset.toInt())
                }
        val references: List<ReferenceMetadata> =
            aipDBManager.allReferences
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

    // Writes the JSON snapshot to the root storage directory, or to its 'old-version' subfolder
    // for the pre-reset snapshot, replacing any earlier file of that name. The addMessage
    // parameter lets callers route the messages; this class passes its own addMessage.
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
                    // The file is copied to the public 'Download' folder only when the platform
                    // requires it and the export directory differs from the root storage
                    // directory. The message names the location that was actually used.
                    if (isExternalizationRequired && modelExportDir != rootStorageDir) {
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

    // Writes a CSV of geo-infos whose page changed after they were made, one row per entry with a
    // zero-based index, such as '0, <name>, <geo date>, <page date>'. An empty list still produces
    // a header-only file and the 'No geo-info updates needed.' message.
    internal fun exportAllGeoInfosWhichNeedUpdates(
        addMessage: (AIPModelMessageType, String, String) -> Unit
    ) {
        try {
            if (SystemFileSystem.exists(modelExportDir)) {
                val updateList = aipDBManager.allGeoInfosWhichNeedUpdates
                val geoInfoUpdatePath = Path(modelExportDir, baseGeoInfoUpdateExport)
                SystemFileSystem.sink(geoInfoUpdatePath).buffered().use { sink ->
                    sink.writeString("index, name, geoModifIsoDate, metaModifIsoDate\n")
                    updateList.forEachIndexed { index, infos ->
                        sink.writeString("$index, ${infos.name}, ${infos.geoModifIsoDate}, ${infos.pageModifIsoDate}\n")
                    }
                }
                val outputLocation = with (externalizerService) {
                    if (isExternalizationRequired && modelExportDir != rootStorageDir) {
                        externalize(geoInfoUpdatePath, true)
                        "'${baseGeoInfoUpdateExport}' in 'Download' folder"
                    } else {
                        "'${geoInfoUpdatePath}'"
                    }
                }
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

    // Writes the page differences between two core model snapshots, with the aux metadata as
    // context, to a CSV in the root storage directory. The message reports how many pages differ.
    internal fun exportDiffOfCoreModelMetadata(
        newCoreModelMetadata: CoreModelMetadata,
        oldCoreModelMetadata: CoreModelMetadata,
        auxModelMetadata: AuxModelMetadata,
        addMessage: (AIPModelMessageType, String, String) -> Unit
    ) {
        try {
            if (SystemFileSystem.exists(modelExportDir)) {
                val exportFilePath = Path(modelExportDir, diffOfCoreModelMetadataName)
                // The trailing { true } is the page filter, so every page is included.
                val diffsByPageId = exportPageDiffs(
                    exportFilePath,
                    newCoreModelMetadata,
                    oldCoreModelMetadata,
                    auxModelMetadata
                ) { true }
                // Exported files outside of the root storage dir have to be made visible in the 'Download' folder.
                val loc = if (externalizerService.isExternalizationRequired && modelExportDir != rootStorageDir) {
                    externalizerService.externalize(exportFilePath, true)
                    "'${diffOfCoreModelMetadataName}' in 'Download' folder"
                } else {
                    "'${exportFilePath}'"
                }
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
            addMessage(
                AIPModelMessageType.ERROR, "Core model diff export",
                "Could not export core model metadata differences to\n'${modelExportDir}'."
            )
            log.error(e) { "Exception:" }
        }
    }

    // Downloads the database config and then the database itself. Each download passes a
    // validation time taken from the local file, so an unchanged server copy is not fetched again.
    // Network errors are reported through the error callbacks as messages.
    private suspend fun collectInitialDatabaseFromServer() {
        try {
            addMessage(
                AIPModelMessageType.INFO, "Initialization",
                "Initializing internal database. This may take a while. Please be patient."
            )
            log.debug { "Fetching initial database config from: '$initialDatabaseConfigUrl'" }
            val systemDatabaseConfigFileOkioPath = systemDatabaseConfigFile.toOkioPath()
            val fileSystem = FileSystem.SYSTEM
            ResourceDownloader(
                httpClient, userAgent
            ).downloadResource(
                initialDatabaseConfigUrl, null, { data: ByteArray ->
                    fileSystem.write(systemDatabaseConfigFileOkioPath) { write(data) }
                }, { message: String ->
                    addMessage(AIPModelMessageType.ERROR, "Initialization", message)
                },
                if (fileSystem.exists(systemDatabaseConfigFileOkioPath)) {
                    fileSystem.metadata(
                        systemDatabaseConfigFileOkioPath
                    ).lastModifiedAtMillis ?: 0L
                } else {
                    0L
                }
            )
            // Logs only when the whole percent rises. Progress 0.257 gives 25 and is logged once;
            // a later callback at 0.259 still gives 25 and is not logged.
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
                SystemFileSystem.delete(systemDatabaseFile)
            }
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch initial database from server.")
            log.error(e) { "Exception:" }
        }
    }

    // Only refreshes the aux metadata file on disk. Importing it into the database is left to
    // doCoreInitialize or importAuxModelMetadata.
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
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch auxiliary model metadata from server.")
            log.error(e) { "Exception:" }
        }
    }

    // Decodes the bytes as UTF-8 and takes the same version-checked path as a config file.
    override suspend fun exportTripKit(
        tripKitConfig: ByteArray,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        val tripKitConfigString = tripKitConfig.decodeToString()
        doExportTripKit(tripKitConfigString, progress, defaultExportDirectory, sendToBackground)
    }

    // A missing file only adds an error message. An existing file is read as text and
    // version-checked before the export.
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

    // An already decoded config skips the version check and goes straight to the export.
    override suspend fun exportTripKit(
        tripKitConfig: TripKitConfig,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        doExportTripKit(tripKitConfig, progress, defaultExportDirectory, sendToBackground)
    }

    // Decodes only the version first, which works because unknown keys are ignored, and decodes
    // the full TripKitConfig only if that version is compatible. A bad version string, malformed
    // JSON or a failing synchronous export is caught and reported, with the exception's message
    // appended after a line break.
    private fun doExportTripKit(
        tripKitConfigString: String,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        var tripKitConfigName: String? = null
        try {
            val jsonVersion = SemVer.parse(jsonFormat.decodeFromString<Version>(tripKitConfigString).version)
            if (jsonVersion.major == tripKitConfigVersion.major && jsonVersion.minor <= tripKitConfigVersion.minor) {
                val tripKitConfig = jsonFormat.decodeFromString<TripKitConfig>(tripKitConfigString)
                tripKitConfigName = tripKitConfig.name
                doExportTripKit(tripKitConfig, progress, defaultExportDirectory, sendToBackground)
            } else
                addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Incompatible version of Trip-Kit config file: '$tripKitConfigFile'.")
        } catch (e: Exception) {
            val message = if (e.message != null) ("<br>" + e.message) else ""
            addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Could not export trip-kit as specified in '$tripKitConfigFile'." + message)
            log.error(e) { "Exception:" }
        }
    }

    // In background mode the export runs in the scope between setting and clearing the busy flag,
    // and failures become a message. Otherwise it runs on the caller's thread, where
    // doExportTripKitNoBackground catches its own failures.
    private fun doExportTripKit(
        tripKitConfig: TripKitConfig,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?,
        sendToBackground: Boolean
    ) {
        if (sendToBackground) {
            _aipModelState.update { it.copy(isUpdatingDatabase = true) }
            coroutineScope!!.launch {
                try {
                    doExportTripKitNoBackground(tripKitConfig, progress, defaultExportDirectory)
                } catch (e: Exception) {
                    addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Export of Trip-Kit failed.")
                    log.error(e) { "Exception:" }
                } finally {
                    _aipModelState.update { it.copy(isUpdatingDatabase = false) }
                }
            }
        } else
            doExportTripKitNoBackground(tripKitConfig, progress, defaultExportDirectory)
    }

    // Runs one trip-kit export at a time. The require check sits before the try block, so a second
    // concurrent call throws without touching the sleep callback or the progress handler. The
    // finally block clears the exporter, releases the sleep callback, and sends a terminal
    // progress event if the exporter did not.
    private fun doExportTripKitNoBackground(
        tripKitConfig: TripKitConfig,
        progress: TripKitExportProgressHandler,
        defaultExportDirectory: String?
    ) {
        require(runningTripKitExporter == null) { "A previous trip-kit export still seems to be running." }
        try {
            doNotGoToSleep(true)
            val aipTripKitInteractionModel = AIPTripKitInteractionModelImpl(this@AIPModelImpl, aipPageExporter)
            // The export goes to _exportDir unless defaultExportDirectory names an existing
            // directory. A path whose metadata cannot be read makes the !! throw, and the catch
            // reports the export as failed.
            var tripKitExportDirPath = _exportDir
            if (defaultExportDirectory != null) {
                val defaultExportDirectoryPath = Path(defaultExportDirectory)
                if (SystemFileSystem.metadataOrNull(defaultExportDirectoryPath)!!.isDirectory)
                    tripKitExportDirPath = defaultExportDirectoryPath
            }
            // Both branches build the exporter for the config's type and keep it in
            // runningTripKitExporter while it exports, so that it can be cancelled.
            when (tripKitConfig.type) {
                TripKitType.NATIVE -> {
                    runningTripKitExporter = AIPTripKitExporterNative(
                        aipTripKitInteractionModel = aipTripKitInteractionModel,
                        progressHandler = progress,
                        defaultExportDir = tripKitExportDirPath,
                        externalizerService = externalizerService,
                    )
                    runningTripKitExporter!!.exportTripKit(tripKitConfig)
                    runningTripKitExporter = null
                }

                TripKitType.FFCP -> {
                    runningTripKitExporter = AIPTripKitExporterFFCP(
                        aipTripKitInteractionModel = aipTripKitInteractionModel,
                        progressHandler = progress,
                        defaultExportDir = tripKitExportDirPath,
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
            runningTripKitExporter = null
            doNotGoToSleep(false)
            if (progress.terminalProgressEvent == null)
                progress.setProgress(
                    type = ProgressEventType.TERMINAL,
                    message = "Exporting ${tripKitConfig.name} finished.",
                    timestamp = Clock.System.now()
                )
        }
    }

    // Has an effect only while runningTripKitExporter is set during an export; otherwise nothing
    // happens.
    override fun cancelTripKitExport() {
        runningTripKitExporter?.cancelExport()
    }

    // Resolves a page image through the full selection logic of its first reference, which may
    // download or refresh images and add messages, without changing the current selection. A page
    // id with no reference yields no image and false consistency.
    override fun getResolvedPageImage(permPageId: String): PageImageResult {
        val references = aipDBManager.referencesForChildId(permPageId)
        return if (references.isNotEmpty()) {
            val selectionResult = doSelectPage(references.first())
            addMessages(selectionResult.messages)
            PageImageResult(selectionResult.selection.pageImage, selectionResult.selection.pageGeoReferenceIsConsistent)
        } else
            PageImageResult(null, false)
    }

    // Builds the PDF entry for a page reference. The image is passed as a lambda that resolves the
    // page again when the exporter needs it. PDF images keep width and height at -1, while raster
    // images carry the size read from their metadata. A folder reference or a page without data or
    // image throws.
    private fun pdfPageInfoForPageReference(sections: List<String>, pageReference: AIPReference): PDFPageInfo {
        if (!pageReference.isFolder) {
            val page = aipDBManager.page(pageReference.childId)
            val pageGeoReference = aipDBManager.pageGeoReference(pageReference.childId)
            val pageImage = getResolvedPageImage(pageReference.childId).pageImage
            if (page != null && pageImage != null) {
                if (pageImage.isPDF()) {
                    return PDFPageInfo(
                        sections = sections,
                        title = pageReference.title(aipModelState.value.language),
                        page = page,
                        pageGeoReference = pageGeoReference,
                        image = { getResolvedPageImage(pageReference.childId).pageImage!! },
                        isPDF = true,
                        width = -1,
                        height = -1
                    )
                } else {
                    val metadata = getMetadata(pageImage)
                    return PDFPageInfo(
                        sections = sections,
                        title = pageReference.title(aipModelState.value.language),
                        page = page,
                        pageGeoReference = pageGeoReference,
                        image = { getResolvedPageImage(pageReference.childId).pageImage!! },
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

    // Always runs in the background with the busy flag. After the export, the PDF is copied to the
    // 'Download' folder when the platform requires it and the file exists. The target location is
    // reported through progress, and the export's own messages are added to the state.
    override fun exportAIPAsPDF(baseName: String, excludedReferences: Set<AIPReference>, counterOffset: Int, progress: CountingProgress?) {
        _aipModelState.update { state -> state.copy(isUpdatingDatabase = true) }

        coroutineScope!!.launch {
            try {
                val exportResult = doExportAIPAsPDF(baseName, excludedReferences, counterOffset, progress)
                if (externalizerService.isExternalizationRequired &&
                    exportResult.targetPath != null &&
                    SystemFileSystem.exists(exportResult.targetPath)
                ) {
                    progress?.progress(0, "Externalizing PDF file ...")
                    externalizerService.externalize(exportResult.targetPath, true)
                    progress?.progress(0, "The AIP PDF document was exported to<br>'${exportResult.targetPath.name}'<br>in 'Download' folder.")
                } else {
                    progress?.progress(0, "The AIP PDF document was exported to<br>'${exportResult.targetPath}'.")
                }
                exportResult.messagelist.forEach { message -> addMessage(message.type, message.title, message.text) }
            } catch (e: Exception) {
                addMessage(AIPModelMessageType.ERROR, "AIP export", "Could not export AIP from '$baseName' to<br>'$_exportDir'.")
                log.error(e) { "Exception:" }
                // return@launch only leaves the coroutine; the finally block below still resets
                // the flag and may send the terminal event.
                return@launch
            } finally {
                // Reset the export flag and send a terminal progress event unless one was already sent.
                _aipModelState.update { state -> state.copy(isUpdatingDatabase = false) }
                if (progress != null && (progress as BasicProgressHandler).terminalProgressEvent == null) {
                    progress.setProgress(ProgressEventType.TERMINAL, "Exporting AIP PDF document file finished.", Clock.System.now())
                }
            }
        }
    }

    private fun doExportAIPAsPDF(baseName: String, excludedReferences: Set<AIPReference>, counterOffset: Int, progress: CountingProgress?): ExportResult {
        return if (SystemFileSystem.exists(_exportDir)) {
            aipDBManager.runInsideTransactionWithResult {
                val targetPath = exportAIPAsPDF(
                    counterOffset,
                    baseName,
                    progress,
                    excludedReferences,
                    this
                ).targetPath!!
                val pdfFileName = StringBuilder()
                if (baseName.isNotBlank()) {
                    pdfFileName.append(baseName).append("/")
                }
                pdfFileName.append(targetPath.name)
                ExportResult(
                    targetPath, mutableListOf(
                        AIPModelMessage(
                            AIPModelMessageType.INFO, "AIP export", "AIP from '$baseName' was successfully exported to<br>'$pdfFileName'."
                        )
                    )
                )
            }
        } else {
            addMessage(AIPModelMessageType.ERROR, "Page export", "No export directory exists at<br>'$_exportDir'.")
            ExportResult(null, emptyList())
        }
    }

    // Synchronous: exports on the caller's thread without the busy flag, and copies the resulting
    // file to 'Download' when the platform requires it. Any failure becomes one error message.
    override fun exportPagesAsPDF(baseName: String, exportDir: String, references: List<AIPReference>, counterOffset: Int, progress: CountingProgress?) {
        try {
            val exportResult = doExportPagesAsPDF(baseName, exportDir, references, counterOffset, progress)
            if (externalizerService.isExternalizationRequired &&
                exportResult.targetPath != null
            ) {
                externalizerService.externalize(exportResult.targetPath, true)
            }
        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Page export", "Could not export selected pages from '$baseName' to<br>'$exportDir'.")
            log.error(e) { "Exception:" }
        }
    }

    // Works like doExportAIPAsPDF but for the given references and directory. The directory must
    // already exist; it is not created.
    private fun doExportPagesAsPDF(baseName: String, exportDir: String, references: List<AIPReference>, counterOffset: Int, progress: CountingProgress?): ExportResult {
        val exportDirPath = Path(exportDir)
        return if (SystemFileSystem.exists(exportDirPath)) {
            aipDBManager.runInsideTransactionWithResult {
                val targetPath = exportPagesAsPDF(
                    counterOffset,
                    references,
                    baseName,
                    exportDir,
                    progress,
                    this
                ).targetPath!!
                val pdfFileName = StringBuilder()
                if (baseName.isNotBlank()) {
                    pdfFileName.append(baseName).append("/")
                }
                pdfFileName.append(targetPath.name)
                ExportResult(
                    targetPath, mutableListOf(
                        AIPModelMessage(
                            AIPModelMessageType.INFO, "Page export", "Selected pages from '$baseName' were successfully exported to<br>'$pdfFileName'."
                        )
                    )
                )
            }
        } else {
            addMessage(AIPModelMessageType.ERROR, "Page export", "No export directory exists at<br>'$exportDir'.")
            ExportResult(null, emptyList())
        }
    }

    // Exports the current selection in the background. A folder becomes a PDF of its direct pages.
    // A page is exported as its high-res image plus one cropped georeferenced image per enabled
    // format. With nothing selected, the coroutine finishes without a message.
    override fun exportSelectedPages() {
        _aipModelState.update { it.copy(isUpdatingDatabase = true) }
        coroutineScope!!
            .launch {
                var baseName = ""
                try {
                    if (SystemFileSystem.exists(_exportDir)) {
                        val selection = _aipModelState.value.selection
                        selection.reference?.let { selectedReference ->
                            val messagelist = mutableListOf<AIPModelMessage>()

                            var refIcaoCode: String? = null
                            // Aerodrome references get a base name made of the ICAO code, an
                            // underscore, and the sanitised English title with the code removed
                            // and trimmed. Other references use the sanitised title alone.
                            baseName =
                                if (
                                    isAerodromeFolderReference(selectedReference) ||
                                    isAerodromePageReference(selectedReference)
                                ) {
                                    val extracts = getAerodromeICAOExtracts(selectedReference)
                                    refIcaoCode = extracts.icaoCode
                                    "${extracts.icaoCode}_${
                                        selectedReference.title_en.sanitizeAsFilename()
                                            .replace(extracts.icaoCode, "").trim()
                                    }"
                                } else {
                                    selectedReference.title_en.sanitizeAsFilename()
                                }
                            // A folder is exported through the public exportPagesAsPDF inside this
                            // coroutine, which reports its own failures.
                            if (selectedReference.isFolder) {
                                exportPagesAsPDF(
                                    baseName,
                                    _exportDir.toString(),
                                    listOf(selectedReference),
                                    0,
                                    null,
                                )
                            } else {
                                // The page branch needs a stored high-res image, a rotation and a
                                // selected page. If any is missing, nothing is exported and no
                                // message is added.
                                aipDBManager.runInsideTransaction {
                                    val pageImageBytes = selection.page?.let {
                                        getHighResImage(it.id)
                                    }
                                    val pageRotationOffset =
                                        selection.page?.rotationOffset?.toInt()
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
                                        if (
                                            externalizerService.isExternalizationRequired
                                        ) {
                                            externalizerService.externalize(targetPath, true)
                                        }

                                        // Georeferenced exports happen only when the page has a
                                        // georeference, with one call per format enabled in the
                                        // state. Each call adds its own messages to messagelist.
                                        val geoRef =
                                            aipDBManager.pageGeoReference(selection.page!!.id)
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
                                addMessages(messagelist)
                            }
                        }
                    } else {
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
                    _aipModelState.update { it.copy(isUpdatingDatabase = false) }
                }
            }
    }

    // Delegates to the page exporter with this model's export directory and pre-transform setting
    // in verbose mode. It then copies every written file to 'Download' when the platform requires
    // it; the first value of the returned pair is not used here.
    private fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        refIcaoCode: String?,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        messagelist: MutableList<AIPModelMessage>,
        geoRefType: GeoRefType
    ) {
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
        if (externalizerService.isExternalizationRequired) {
            pathsMap.keys.forEach { fullName ->
                externalizerService.externalize(fullName, true)
            }
        }
    }

    // Deletes every stored geo-info in the background. The selection in the state is left as it
    // is, and only a message reports the outcome.
    override fun deleteAllGeoInfos() {
        coroutineScope!!.launch {
            try {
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

    // A user copy of the aux metadata in the export directory takes precedence over the system
    // copy in root storage. With neither present, an error message is added.
    override fun importAuxModelMetadata() {
        coroutineScope!!
            .launch {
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

    // Reads the file as text and imports it. silent suppresses only the success messages; missing
    // files, incompatible versions and failures are still reported.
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

    // Checks the version against auxModelMetadataVersion: the major must match and the minor must
    // not be higher. With a current 2.3, a 2.1 file is accepted, while 2.4 or 3.0 is rejected with
    // an update hint. A compatible file with an empty geo-info list imports nothing, not even its
    // page rotations.
    private fun importAuxModelMetadataFromJsonString(jsonString: String, silent: Boolean = false) {
        val jsonMetadataVersion = SemVer.parse(
            jsonFormat.decodeFromString<Version>(jsonString).version)
        val compatible =
            (jsonMetadataVersion.major == auxModelMetadataVersion.major) &&
                    (jsonMetadataVersion.minor <= auxModelMetadataVersion.minor)
        if (compatible) {
            val importedAuxModelMetadata: AuxModelMetadata =
                jsonFormat.decodeFromString<AuxModelMetadata>(jsonString)
            // import successful, file format is compatible (assumed for older minor version)
            if (importedAuxModelMetadata.pageGeoInfos.isNotEmpty()) {
                val importedNames = ArrayList<String>()
                val skippedNames = ArrayList<String>()
                val invalidNames = ArrayList<String>()
                val deletedNames = ArrayList<String>()

                // The import runs in one transaction, so rotations, geo-info writes and deletions
                // land together. importAuxModelMetadata fills the four name lists for the summary.
                aipDBManager.runInsideTransaction {
                    importAuxModelMetadata(
                        importedAuxModelMetadata,
                        importedNames,
                        skippedNames,
                        invalidNames,
                        deletedNames,
                        this)
                }

                // Built as a lambda so the silent path can hand it to the logger unevaluated. Each
                // geo-info lands in exactly one of imported, skipped or invalid, so those three
                // add up to the total; deleted entries come on top.
                val message = {
                    "AIP geo-infos: imported: ${importedNames.size}, " +
                            "skipped: ${skippedNames.size}, " +
                            "invalid: ${invalidNames.size}, " +
                            "deleted: ${deletedNames.size}, " +
                            "total: ${importedAuxModelMetadata.pageGeoInfos.size}."
                }
                if (!silent) {
                    addMessage(
                        AIPModelMessageType.INFO,
                        "Auxiliary model import",
                        message()
                    )
                } else {
                    log.info(message)
                }
                if (!silent) {
                    addMessage(
                        AIPModelMessageType.INFO,
                        "Auxiliary model import",
                        "<b>The auxiliary model geo-infos were updated.</b><br>" +
                                "You may have to re-create your exported trip-kits."
                    )
                }
            }
        } else {
            addMessage(
                AIPModelMessageType.ERROR,
                "Auxiliary model import",
                "AIP auxiliary model is not compatible with current software version.<br>" +
                        "Please update to the latest version from:" +
                        "<br><i>" + softwareUpdateUrl + "</i>"
            )
        }
    }

    // Refreshes the effective dates of all geo-infos, then writes geo-infos, rotated pages and
    // aerodrome locations as JSON to the system aux metadata file in root storage, replacing the
    // copy downloaded from the server. Returns the written metadata, or null when the directory is
    // missing or any step failed.
    override fun exportAuxModelMetadata(): AuxModelMetadata? {
        try {
            if (SystemFileSystem.exists(modelExportDir)) {
                aipDBManager.updateAllPageGeoInfoEffectiveIsoDate()
                val version = auxModelMetadataVersion.toString()
                val pageGeoInfos = aipDBManager.allAIPPageGeoReferences
                val pageRotations = aipDBManager.allRotatedPages.map {
                    AIPPageRotation(
                        pageId = it.id,
                        modifIsoDate = it.modifIsoDate,
                        headline = it.headline,
                        rotationOffset = it.rotationOffset.toInt()
                    )
                }
                val aerodromeGeoLocations = aipMetaModelWrapper.aerodromeLocations.values.toList()
                val auxModelMetadata = AuxModelMetadata(
                    version,
                    pageGeoInfos,
                    pageRotations,
                    aerodromeGeoLocations
                )
                // export to app's own storage
                val auxModelMetadataFile = systemAuxModelMetadataFile
                auxModelMetadataFile.writeString(jsonFormat.encodeToString(auxModelMetadata))
                // making files public if necessary
                val outputLocation = if (
                    externalizerService.isExternalizationRequired &&
                    modelExportDir != rootStorageDir
                ) {
                    externalizerService.externalize(auxModelMetadataFile, true)
                    "'${auxModelMetadataFile.name}' in 'Download' folder"
                } else {
                    "'$auxModelMetadataFile'"
                }
                addMessage(
                    AIPModelMessageType.INFO,
                    "Auxiliary model export",
                    "AIP auxiliary model exported to <br>$outputLocation."
                )
                return auxModelMetadata
            } else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Auxiliary model export",
                    "No export directory exists at<br>'$modelExportDir'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Auxiliary model export",
                "Could not export auxiliary model to<br>'$modelExportDir'."
            )
            log.error(e) { "Exception:" }
        }
        return null
    }

    // Builds the CSV path from the variant name, the selector's file-name part and the date in ISO
    // text form; all three selector branches use the same pattern.
    private fun exportPagesModifiedSincePath(
        outputDir: Path,
        aipVariant: AIPVariant,
        modifiedSince: LocalDate,
        pageTypeSelector: PageTypeSelector
    ): Path {
        val aipVariantLowercase = aipVariant.name.lowercase()
        return when (pageTypeSelector) {
            PageTypeSelector.AllPages ->
                Path(
                    outputDir,
                    "aip-de-$aipVariantLowercase-${PageTypeSelector.AllPages.asFileNamePart}-modified-since-${modifiedSince}.csv"
                )
            PageTypeSelector.AerodromePages ->
                Path(
                    outputDir,
                    "aip-de-$aipVariantLowercase-${PageTypeSelector.AerodromePages.asFileNamePart}-modified-since-${modifiedSince}.csv"
                )
            PageTypeSelector.ChartPages ->
                Path(
                    outputDir,
                    "aip-de-$aipVariantLowercase-${PageTypeSelector.ChartPages.asFileNamePart}-modified-since-${modifiedSince}.csv"
                )
        }
    }

    // Runs in the background with the busy flag. The file goes to _exportDir, and
    // aipMetaModelWrapper decides which pages are listed.
    override fun exportPagesModifiedSince(
        modifiedSince: LocalDate,
        pageTypeSelector: PageTypeSelector
    ) {
        _aipModelState.update {
            it.copy(isUpdatingDatabase = true)
        }
        coroutineScope!!.launch {
            try {
                val modFile = exportPagesModifiedSincePath(
                    _exportDir,
                    aipModelState.value.aipVariant,
                    modifiedSince,
                    pageTypeSelector
                )

                aipMetaModelWrapper.exportPagesModifiedSince(
                    modFile = modFile,
                    modifiedSince = modifiedSince,
                    pageTypeSelector = pageTypeSelector
                )

                addMessage(
                    AIPModelMessageType.INFO,
                    "Page modifications",
                    "The list of modified pages was exported to<br>'${modFile}'."
                )
            } catch (e: Exception) {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Page modifications",
                    "Could not export list of modified pages."
                )
                log.error(e) { "Exception:" }
            } finally {
                _aipModelState.update {
                    it.copy(isUpdatingDatabase = false)
                }
            }
        }
    }

    /**
     * The setting is persisted before lastStateUpdate is bumped, so observers reacting to the state
     * change read the new value. The geo-ref setters below follow the same order.
     */
    override fun setLanguage(language: AIPLang) {
        aipDBManager.language = language
        _aipModelState.update {
            it.copy(lastStateUpdate = Clock.System.now(), language = language)
        }
    }

    override fun setGeoRefVfrNav(geoRefVfrNav: Boolean) {
        aipDBManager.useGeoRefVfrNav = geoRefVfrNav
        _aipModelState.update {
            it.copy(lastStateUpdate = Clock.System.now(), geoRefVfrNav = geoRefVfrNav)
        }
    }

    override fun setGeoRefSimpleVfr(geoRefSimpleVfr: Boolean) {
        aipDBManager.useGeoRefSimpleVfr = geoRefSimpleVfr
        _aipModelState.update {
            it.copy(lastStateUpdate = Clock.System.now(), geoRefSimpleVfr = geoRefSimpleVfr)
        }
    }

    override fun setGeoRefEsri(geoRefEsri: Boolean) {
        aipDBManager.useGeoRefEsri = geoRefEsri
        _aipModelState.update {
            it.copy(lastStateUpdate = Clock.System.now(), geoRefEsri = geoRefEsri)
        }
    }

    override fun setGeoRefTiff(geoRefTiff: Boolean) {
        aipDBManager.useGeoRefTiff = geoRefTiff
        _aipModelState.update {
            it.copy(lastStateUpdate = Clock.System.now(), geoRefTiff = geoRefTiff)
        }
    }

    /**
     * Each geo-ref option is first handed to aipDBManager and then mirrored into the state with a
     * fresh lastStateUpdate.
     */
    override fun setGeoRefPdf(geoRefPdf: Boolean) {
        aipDBManager.useGeoRefPdf = geoRefPdf
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), geoRefPdf = geoRefPdf) }
    }

    override fun setGeoRefMpCoPilot(geoRefMpCoPilot: Boolean) {
        aipDBManager.useGeoRefMpCoPilot = geoRefMpCoPilot
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), geoRefMpCoPilot = geoRefMpCoPilot) }
    }

    override fun setGeoRefPreTransformImages(geoRefPreTransformImages: Boolean) {
        aipDBManager.useGeoRefPreTransformImages = geoRefPreTransformImages
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), geoRefPreTransformImages = geoRefPreTransformImages) }
    }

    override fun setGeoRefOverwriteOnImport(geoRefOverwriteOnImport: Boolean) {
        aipDBManager.useGeoRefOverwriteOnImport = geoRefOverwriteOnImport
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), geoRefOverwriteOnImport = geoRefOverwriteOnImport) }
    }

    override fun setGeoRefAutomaticImport(geoRefAutomaticImport: Boolean) {
        aipDBManager.useGeoRefAutomaticImport = geoRefAutomaticImport
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), geoRefAutomaticImport = geoRefAutomaticImport) }
    }

    // Unlike the other settings, developer mode lives only in the state and is not handed to the
    // database manager.
    override fun setDeveloperMode(developerMode: Boolean) {
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), developerMode = developerMode) }
        log.debug { "AIP developer mode selected: $developerMode" }
    }

    // Ignored when the reference is already selected or while any operation holds the busy flag.
    // Otherwise selection runs in the background, so the state changes later.
    override fun select(reference: AIPReference?) {
        if (reference != aipModelState.value.selection.reference && !aipModelState.value.isUpdatingDatabase) {
            coroutineScope!!.launch {
                doSelect(reference)
            }
        }
    }

    private fun doSelect(reference: AIPReference?) {
        // Re-checks the guard, because the state may change between select and the start of the
        // coroutine; resolveModel calls this directly, and the same check applies there. A failed
        // check throws IllegalArgumentException. Both non-null branches hold the busy flag while
        // resolving.
        require(reference != aipModelState.value.selection.reference && !aipModelState.value.isUpdatingDatabase) { }
        if (reference == null) {
            // No reference given: clear the selection.
            _aipModelState.update {
                it.copy(
                    lastStateUpdate = Clock.System.now(),
                    selection = AIPModelSelection()
                )
            }
        } else if (reference.isFolder) {
            // isUpdatingDatabase is reset in finally, so a failed selection never leaves the model busy. The
            // exception is reported as a message and logged, not rethrown.
            try {
                _aipModelState.update {
                    it.copy(isUpdatingDatabase = true)
                }
                selectFolder(reference)
            } catch (e: Exception) {
                addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Folder selection",
                    text = "Could not select folder '${reference.title_en}'."
                )
                log.error(e) {
                    "Exception:"
                }
                checkForBeingBlocked(e)
            } finally {
                _aipModelState.update {
                    it.copy(isUpdatingDatabase = false)
                }
            }
        } else {
            try {
                _aipModelState.update {
                    it.copy(isUpdatingDatabase = true)
                }
                selectPage(reference)
                val state = aipModelState.value
                log.debug {
                    "Selected AIP page index: [${state.selection.reference?.pageIndex}, ${
                        (state.selection.reference?.title(
                            state.language
                        ))
                    }]"
                }
            } catch (e: Exception) {
                addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Page selection",
                    text = "Could not select page '${reference.title_en}'."
                )
                log.error(e) {
                    "Exception:"
                }
                checkForBeingBlocked(e)
            } finally {
                _aipModelState.update {
                    it.copy(isUpdatingDatabase = false)
                }
            }
        }
    }

    // Walks every reference through the manager and selects each one that passes the filter, so
    // folders and pages are resolved and downloaded one after another on the calling thread. The
    // counter counts only matching references. Once the reporter is cancelled, the visitor returns
    // false and selects nothing more.
    private fun resolveModel(
        progressReporter: ProgressReporter,
        referenceFilter: ((reference: AIPReference) -> Boolean)?
    ) {
        var counter = 0
        aipDBManager
            .visitAllReferences { reference, _ ->
                if (!progressReporter.isCanceled) {
                    if (referenceFilter == null || referenceFilter(reference)) {
                        progressReporter.setProgress(
                            eventType = ProgressEventType.TRANSIENT,
                            currentStep = reference.title_en,
                            timeStamp = Clock.System.now(),
                            stepsDone = (++counter).toDouble(),
                            userParam = reference
                        )
                        doSelect(reference)
                    }
                    true
                } else {
                    false
                }
            }
    }

    // Counts stored georeferences and aerodrome folders for the debug log. Each aerodrome check
    // computes the reference's path, so the walk costs one path lookup per reference.
    private fun collectModelStatistics() {
        val numCharts = aipDBManager.allAIPPageGeoReferences.size
        var numAerodromes = 0
        aipDBManager
            .visitAllReferences { reference, _ ->
                if (isAerodromeFolderReference(reference)) {
                    numAerodromes++
                }
                true
            }
        log.debug { "AIP model - Num charts     : $numCharts" }
        log.debug { "AIP model - Num aerodromes : $numAerodromes" }
    }

    override fun resolveCompleteModel(progressReporter: ProgressReporter) {
        resolveModel(
            progressReporter = progressReporter,
            referenceFilter = null
        )
    }

    // Restricts the walk to aerodrome folder references, meaning folders exactly four path
    // elements deep under 'AD Aerodromes'.
    override fun resolveAerodromeModel(progressReporter: ProgressReporter) {
        resolveModel(
            progressReporter = progressReporter,
            referenceFilter = this::isAerodromeFolderReference
        )
    }

    // Publishes the folder selection with a fresh timestamp. doSelectFolder returns an empty
    // message list, so addMessages adds nothing here.
    private fun selectFolder(reference: AIPReference) {
        val selectionResult = doSelectFolder(reference)
        _aipModelState.update {
            it.copy(
                lastStateUpdate = Clock.System.now(),
                selection = selectionResult.selection
            )
        }
        addMessages(selectionResult.messages)
    }

    // Resolves the folder's links and thumbnails through the importer, then builds the selection
    // with the path from the root to this reference. require rejects page references.
    private fun doSelectFolder(reference: AIPReference): SelectionResult {
        require(reference.isFolder)
        resolveFolder(reference.childId)
        return SelectionResult(
            selection = AIPModelSelection(
                reference = reference,
                referencePath = aipDBManager.pathToReference(reference).toPersistentList()
            ),
            messages = persistentListOf()
        )
    }

    // Reads the page's current link from the database, waits on serverDelay, and lets the importer
    // download the image and store it through insertOrReplaceHighResImage. Returns the bytes or
    // null. A null result or any exception adds an error message, and an exception is also checked
    // for a server block.
    private fun loadPageHighResImageFromServer(reference: AIPReference) : ByteArray? {
        return try {
            log.debug { "Loading page high-res image '${reference.title_en}' from server." }
            val pageUrl = aipDBManager.currentLinkForId(reference.childId)
            // Wait before sending the request to the server.
            serverDelay.execute()
            val highResImage = aipImporter.resolvePageHighResImage(pageUrl, aipDBManager::insertOrReplaceHighResImage)
            if (highResImage != null) {
                log.debug { "Page high-res image '${reference.title_en}' successfully stored in database." }
                highResImage
            } else {
                addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Page loading",
                    text = "Could not get page high-res image '${reference.title_en}' from server."
                )
                null
            }
        } catch (e: Exception) {
            addMessage(
                type = AIPModelMessageType.ERROR,
                title = "Page loading",
                text = "Could not load page high-res image '${reference.title_en}' from server."
            )
            log.error(e) {
                "Exception:"
            }
            checkForBeingBlocked(e)
            null
        }
    }

    private fun selectPage(reference: AIPReference) {
        val selectionResult = doSelectPage(reference)
        _aipModelState.update {
            it.copy(
                lastStateUpdate = Clock.System.now(),
                selection = selectionResult.selection
            )
        }
        addMessages(selectionResult.messages)
    }

    // Hands the importer's folder resolver to the manager as a callback.
    private fun resolveFolder(id: String) {
        aipDBManager.resolveFolder(
            id,
            aipImporter::resolveFolderLinksAndThumbnails
        )
    }

    // Hands the importer's page resolver to the manager, together with the rotation to apply to
    // the stored page.
    private fun resolvePage(id: String, rotationOffset: Int) {
        aipDBManager.resolvePage(
            id,
            aipImporter::resolvePage,
            rotationOffset
        )
    }


    override fun getChildReferencesOfFolder(folderId: String): List<AIPReference> {
        return aipDBManager.childReferencesOfFolder(folderId)
    }

    override val allAIPPageGeoReferences: List<AIPPageGeoReference> get() {
        return aipDBManager.allAIPPageGeoReferences
    }

    override fun setPageGeoReferenceUpdatesLocked(locked: Boolean) {
        // update retries its lambda until the compare-and-set succeeds. The lambda therefore must
        // stay free of side effects, and the fresh lastStateUpdate makes each change distinct.
        _aipModelState.update {
            it.copy(
                lastStateUpdate = Clock.System.now(),
                selection = it.selection.copy(pageGeoReferenceUpdatesLocked = locked)
            )
        }

        log.debug { "Set AIP page georeference locked: $locked" }
    }

    // The selectOnlyAerodromePages setting from the state is passed on to the search.
    override fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference> {
        return aipDBManager.referencesForPattern(pattern, maxNumReferences, aipModelState.value.selectOnlyAerodromePages)
    }

    override fun getReferenceForTitle(title: String): AIPReference? {
        return aipDBManager.referenceForTitle(title)
    }

    // All or nothing: the first title without a reference throws IllegalArgumentException, and no
    // partial list is returned.
    override fun getReferencesForTitles(titles: List<String>): List<AIPReference> {
        val references = mutableListOf<AIPReference>()
        for (title in titles) {
            val reference = aipDBManager.referenceForTitle(title)
            if (reference != null) {
                references.add(reference)
            } else {
                throw IllegalArgumentException("Reference for title '$title' does not exist.")
            }
        }
        return references.toList()
    }

    override fun getReferencesForChildId(childId: String): List<AIPReference> {
        return aipDBManager.referencesForChildId(childId)
    }

    override val allReferences: List<AIPReference> get() {
        return aipDBManager.allReferences
    }

    // Finds pages whose georeference was made for a different modification date than the page has
    // now, by joining georeferences, pages and page references on the page id. Georeferences
    // without a page, and pages without a reference, are logged as warnings and left out. With
    // several references per page, associateBy keeps the last one.
    override val allPageReferencesWithOutdatedGeoRef: List<AIPReference> get() {
        val allPageGeoRefs = aipDBManager.allAIPPageGeoReferences.associateBy { it.info.permPageId }
        val allPages = aipDBManager.allPages.associateBy { it.id }
        val allPageReferences = aipDBManager.allReferences.filter{ !it.isFolder }.associateBy { it.childId }

        val allPageReferencesWithOutdatedGeoRef = mutableListOf<AIPReference>()

        for (r in allPageGeoRefs.values) {

            val p = allPages[r.info.permPageId]

            if (p != null) {
                if (p.modifIsoDate != r.info.modifIsoDate) {
                    val ref = allPageReferences[p.id]
                    if (ref != null) {
                        allPageReferencesWithOutdatedGeoRef.add(ref)
                    } else {
                        log.warn { "No reference for page ${p.headline} found." }
                    }
                }
            } else {
                log.warn { "Page for georeference with name '${r.name}' does not exist." }
            }
        }

        return allPageReferencesWithOutdatedGeoRef
    }

    // Tests a path from the root. The second element must be titled 'AD Aerodromes', and the third
    // must not start with one of the listed general sections. A third element 'AD 2 List of
    // Aerodromes' or 'AD 1 ...' is rejected, while another title starting 'AD 2' passes. Paths
    // shorter than four elements never match.
    private fun isAerodromeFolderOrPageReference(pathToReference: List<AIPReference>): Boolean {
        if (pathToReference.size >= 4 &&
            pathToReference[1].title_en == "AD Aerodromes"
        ) {
            val title = pathToReference[2].title_en
            if (!(
                title.startsWith("AD 0") ||
                title.startsWith("AD 1") ||
                title.startsWith("AD 2 List of Aerodromes") ||
                title.startsWith("AD 3") ||
                title.startsWith("MIL-AD 1")
            )
            ) {
                return true
            }
        }

        return false
    }
    // Pages lie deeper than aerodrome folders, so the path is longer than four elements.
    private fun isAerodromePageReference(reference: AIPReference, pathToReference: List<AIPReference>): Boolean {
        return !reference.isFolder &&
               pathToReference.size > 4 &&
               isAerodromeFolderOrPageReference(pathToReference)
    }

    // A direct aerodrome page is one whose own English title does not start with 'AD '.
    private fun isDirectAerodromePageReference(reference: AIPReference, pathToReference: List<AIPReference>): Boolean {
        return isAerodromePageReference(reference, pathToReference) && !reference.title_en.startsWith("AD ")
    }
    // Aerodrome folders sit at exactly four path elements.
    private fun isAerodromeFolderReference(reference: AIPReference, pathToReference: List<AIPReference>): Boolean {
        return reference.isFolder &&
                        pathToReference.size == 4 &&
                        isAerodromeFolderOrPageReference(pathToReference)
    }

    // Each public check first computes the path to the reference from the database.
    override fun isAerodromeFolderReference(reference: AIPReference): Boolean {
        return isAerodromeFolderReference(reference, aipDBManager.pathToReference(reference))
    }

    override fun isAerodromePageReference(reference: AIPReference): Boolean {
        return isAerodromePageReference(reference, aipDBManager.pathToReference(reference))
    }

    override fun isDirectAerodromePageReference(reference: AIPReference): Boolean {
        return isDirectAerodromePageReference(reference, aipDBManager.pathToReference(reference))
    }


    override fun getClosestPageReference(reference: AIPReference?): AIPReference? {
        return aipDBManager.closestPageReference(reference)
    }

    override fun getFolderChildIdForChildIndex(folderId: String, childIndex: Int): String? {
        return aipDBManager.folderChildIdForChildIndex(folderId, childIndex)
    }

    override fun getThumbnailImage(id: String): ByteArray? {
        return aipDBManager.thumbnailImage(id)?.image
    }

    private fun getHighResImage(id: String): ByteArray? {
        return aipDBManager.highResImage(id)?.image
    }

    override fun setSelectOnlyAerodromePages(value: Boolean) {
        // Unlike the other state changes, this one leaves lastStateUpdate unchanged.
        _aipModelState.update {
            it.copy(
                selectOnlyAerodromePages = value
            )
        }
    }

    // Uses only the first search result and goes through the asynchronous select, so an already
    // selected reference or a busy model makes the call do nothing.
    override fun selectFirstMatch(pattern: String) {
        val references = getReferencesForPattern(pattern, 1)
        if (references.isNotEmpty()) {
            log.debug { "AIP page for pattern '$pattern' selected." }
            select(references.first())
        }
    }

    // Looks up the reference with the given page index; if no reference has that index, nothing
    // happens.
    private fun selectPage(pageIndex: Int) {
        log.debug { "AIP page index $pageIndex selected." }
        val reference = aipDBManager.referenceForPageIndex(pageIndex)
        if (reference != null) {
            select(reference)
        }
    }

    override fun selectFirstPage() {
        log.debug { "First AIP page selected." }
        selectPage(0)
    }

    // Uses the highest page index stored in the database.
    override fun selectLastPage() {
        log.debug { "Last AIP page selected." }
        val reference = aipDBManager.referenceForMaxPageIndex()
        if (reference != null) {
            select(reference)
        }
    }

    override fun selectNextPage() {
        log.debug { "Next AIP page selected." }
        selectPageByOffset(1)
    }

    override fun selectPreviousPage() {
        log.debug { "Previous AIP page selected." }
        selectPageByOffset(-1)
    }

    // Captures the selected page at call time. It then stores the rotation in the background and
    // puts a copy of that captured page, with the new offset, into the selection. With no page
    // selected, the call does nothing.
    override fun setPageRotationOfSelectedPage(rotationOffset: Int) {

        _aipModelState.value.selection.page?.let { selectedPage ->

            coroutineScope!!.launch {
                try {
                    aipDBManager.updatePageRotation(rotationOffset, selectedPage.id)

                    _aipModelState.update {
                        it.copy(
                            lastStateUpdate = Clock.System.now(),
                            selection = it.selection.copy(
                                page = selectedPage.copy(rotationOffset = rotationOffset.toLong()),
                            )
                        )
                    }
                } catch (e: Exception) {
                    addMessage(
                        type = AIPModelMessageType.ERROR,
                        title = "Page rotation",
                        text = "Could not rotate selected page to $rotationOffset˚."
                    )
                    log.error(e) { "Exception:" }
                }
            }
        }
    }


    // == INITIALIZATION ==============================================================================================


    override fun dispose() {
        // Resets the initialization guard, releases the database manager and image cache, and
        // restores the default state, so initialize can run again. Any failure is only logged.
        try {
            needsInitialization = true
            _aipDBManager?.dispose()
            pageImageProvider.clear()
            _aipModelState.update { AIPModelState() }
        } catch (e: Exception) {
            log.error(e) { "Error disposing AIP model state." }
        }
    }


    // == DEPRECATED IMAGE VERSION ====================================================================================

    override fun setDeprecatedHighResImageOffsetOfSelectedPage(xOffset: Int, yOffset: Int) {
        // Returns at once when no page is selected. Otherwise the offsets are stored for that page
        // in the background and mirrored into the selection.
        val page = _aipModelState.value.selection.page ?: return
        coroutineScope!!.launch {
            try {
                aipDBManager.updateDeprecatedHighResImageOffset(xOffset, yOffset, page.id)
                _aipModelState.update { it.copy(
                        Clock.System.now(),
                        selection = it.selection.copy(
                                deprecatedPageImageXOffset = xOffset,
                                deprecatedPageImageYOffset = yOffset,
                        )
                ) }
                log.debug { "Deprecated high-res image offset set to ($xOffset, $yOffset)" }
            } catch (e: Exception) {
                addMessage(AIPModelMessageType.ERROR, "Page offset", "Could not set offset of deprecated version of selected page.")
                log.error(e) { "Exception:" }
            }
        }
    }


    // == GEOREFERENCES ===============================================================================================



    private fun setGeoReferenceOfPage(pagePermId: String, geoReference: AIPPageGeoReference?) {
        // Stores the georeference (null clears it). The selection is refreshed only when the
        // updated page is the selected one. Called by the collector in doPostInitialize.
        aipDBManager.setGeoReferenceOfPage(pagePermId, geoReference)
        if (_aipModelState.value.selection.page?.id ?: "" == pagePermId) {
            _aipModelState.update { it.copy(
                    Clock.System.now(),
                    selection = it.selection.copy(pageGeoReference = geoReference)
            ) }
        }
    }

    // Valid means the crop box lies within the page image, with min strictly below max on both
    // axes, and every reference point lies inside the crop box, bounds included. With pageImgWidth
    // 1000, a crop from 0 to 1000 passes, while a point at x = 1001 or a crop from 500 to 500
    // fails. No points leaves the point check true.
    private fun isValid(geoReference: AIPPageGeoReference): Boolean {
        val geoRefInfo = geoReference.info
        val cropCoordsAreValid =
                       0 <= geoRefInfo.cropMinX     && geoRefInfo.cropMinX <= geoRefInfo.pageImgWidth
                    && 0 <= geoRefInfo.cropMaxX     && geoRefInfo.cropMaxX <= geoRefInfo.pageImgWidth
                    && geoRefInfo.cropMinX          <  geoRefInfo.cropMaxX
                    && 0 <= geoRefInfo.cropMinY     && geoRefInfo.cropMinY <= geoRefInfo.pageImgHeight
                    && 0 <= geoRefInfo.cropMaxY     && geoRefInfo.cropMaxY <= geoRefInfo.pageImgHeight
                    && geoRefInfo.cropMinY          <  geoRefInfo.cropMaxY
        var refPointsAreValid = true
        for (refPoint in geoReference.refPoints) {
            refPointsAreValid = refPointsAreValid
                    && geoRefInfo.cropMinX <= refPoint.x && refPoint.x <= geoRefInfo.cropMaxX
                    && geoRefInfo.cropMinY <= refPoint.y && refPoint.y <= geoRefInfo.cropMaxY
        }
        return cropCoordsAreValid && refPointsAreValid
    }

    // Compares a georeference with the page and its stored image: the modification date, the
    // original image checksum, the rotation, and the image size must all match. The stored
    // original checksum must exist for the page, otherwise the !! throws.
    private fun areConsistent(aipPage: AIPPage, geoReference: AIPPageGeoReference,
        encodedHighResImageBytes: ByteArray,
        messages: MutableList<AIPModelMessage>
    ): Boolean {
        log.debug {
            "Check page georeference consistency."
        }
        val storedImageOriginalChecksumHexValue = aipDBManager
                                                  .highResImageOrigChecksum(aipPage.id)!!.checksumHexValue
        val geoRefChecksumHexValue = geoReference.info.checksumHexValue

        val metadata = getMetadata(encodedHighResImageBytes)

        val modifIsoDateValid = aipPage.modifIsoDate == geoReference.info.modifIsoDate
        val checksumHexValueValid =
                storedImageOriginalChecksumHexValue == geoRefChecksumHexValue
        val rotationOffsetValid = aipPage.rotationOffset.toInt() == geoReference.info.rotationOffset
        // Sizes are compared after rotation. At 0 or 180 degrees, width and height must match as
        // recorded; at 90 or 270 they are swapped. A georeference recorded at 90 degrees with
        // width 3000 and height 2000 needs an image 2000 wide and 3000 high. Any other rotation
        // value fails.
        val pageWidthHeightValid =
                ((geoReference.info.rotationOffset == 0 || geoReference.info.rotationOffset == 180)
                            && metadata.width == geoReference.info.pageImgWidth
                            && metadata.height == geoReference.info.pageImgHeight)
                || ((geoReference.info.rotationOffset == 90 || geoReference.info.rotationOffset == 270)
                            && metadata.height == geoReference.info.pageImgWidth
                            && metadata.width == geoReference.info.pageImgHeight)
        val valid =
                modifIsoDateValid && checksumHexValueValid && rotationOffsetValid && pageWidthHeightValid
        // The failing checks are appended in order, separated by HTML line breaks, so one error
        // message lists all of them.
        if (!valid) {
            var message = "Georeference information of page '${aipPage.headline}' is inconsistent."
            if (!modifIsoDateValid) {
                message += "<br> - Modification dates differ:<br>"
                message += "(page) " + aipPage.modifIsoDate +
                           " != (georef) " + geoReference.info.modifIsoDate + "."
            }
            if (!checksumHexValueValid) {
                message += "<br> - Image checksums differ:<br>"
                message += "(stored) " + storedImageOriginalChecksumHexValue +
                           ",<br>(georef) " + geoRefChecksumHexValue + "."
            }
            if (!rotationOffsetValid) {
                message += "<br> - Rotation offsets differ:<br>"
                message += "(page) " + aipPage.rotationOffset +
                        " != (georef) " + geoReference.info.rotationOffset + "."
            }
            if (!pageWidthHeightValid) {
                message += "<br> - Page width or height differ."
            }
            messages.add(
                    AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", message))
        }
        return valid
    }

    // Ignored while georeference updates are locked, for an invalid georeference, or when no page
    // is selected. Otherwise the update goes to _geoReferenceUpdateState and the collector writes
    // it, so the database changes asynchronously.
    override fun setGeoReferenceOfSelectedPage(geoReference: AIPPageGeoReference?) {
        if (!_aipModelState.value.selection.pageGeoReferenceUpdatesLocked) {
            // Reject invalid georeference.
            if (geoReference == null || isValid(geoReference)) {
                val page = _aipModelState.value.selection.page ?: return
                _geoReferenceUpdateState.update {
                    GeoReferenceUpdate(
                            pageId = page.id, geoReference = geoReference)
                }
            }
        }
    }


    // == META DATA ===================================================================================================

    override fun getAerodromeICAOExtracts(aipReference: AIPReference) =
            aipMetaModelWrapper.getAerodromeICAOExtracts(aipReference)

    override fun getAerodromeICAOExtracts(pageId: String) =
            aipMetaModelWrapper.getAerodromeICAOExtracts(pageId)


    // == PAGE TRAVERSAL AND SELECTION ================================================================================

    override fun clearMessages() {
        _aipModelState.update { it.copy(Clock.System.now(), messages = it.messages.clear()) }
    }

    // Appends to the state's message list and mirrors the message to the log at its severity.
    private fun addMessage(message: AIPModelMessage) {
        _aipModelState.update { it.copy(Clock.System.now(), messages = it.messages.add(message)) }
        logMessage(message)
    }

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) = addMessage(
            AIPModelMessage(type, title, text))

    // An empty list neither touches the state nor logs anything.
    override fun addMessages(messages: List<AIPModelMessage>) {
        if (messages.isNotEmpty()) {
            _aipModelState.update { it.copy(Clock.System.now(), messages = it.messages.addAll(messages)) }
            messages.forEach { logMessage(it) }
        }
    }

    private fun logMessage(message: AIPModelMessage) {
        when (message.type) {
            AIPModelMessageType.ERROR -> log.error { "${message.title}: ${message.text}" }
            AIPModelMessageType.WARNING -> log.warn { "${message.title}: ${message.text}" }
            AIPModelMessageType.INFO -> log.info { "${message.title}: ${message.text}" }
        }
    }

    // Moves through pages by page index. With a page selected, the target is its index plus the
    // offset. With a folder or nothing selected, the closest page reference is used and a forward
    // step becomes 0, so 'next' lands on that page itself while 'previous' goes one before it. A
    // missing index selects nothing.
    private fun selectPageByOffset(offset: Int) {
        val reference = _aipModelState.value.selection.reference
        var myOffset = offset
        val closestReference = if (reference == null || reference.isFolder) {
            if (offset > 0) {
                myOffset = 0 // "null + 1" is first page.
            }
            getClosestPageReference(reference)
        } else {
            reference
        }
        closestReference?.pageIndex?.let { selectPage(it.toInt() + myOffset) }
    }

    /**
     * Check whether (the specified) exception is reason and potentially checks of this exception is the reason why
     * backend refused to act further. If it is, add the currently hardcoded 'you were blocked' message to the
     * specified list if exists, or immediately to messages if not.
     */
    private fun checkForBeingBlocked(exception: Exception,
        messages: MutableList<AIPModelMessage>? = null
    ) {
        if (exception.message?.contains(youWereBlockedFilterText) == true) {
            if (messages != null) {
                messages.add(youWereBlockedMessage)
            } else {
                addMessage(youWereBlockedMessage)
            }
            log.debug { exception.message }
        }
    }

    // ----------------------------------------------------------------------------------------------

    private fun databaseUpdateNecessary(
        messages: MutableList<AIPModelMessage>,
        pageLoadingError: Boolean = false,
    ) {
        // Checks whether the local database needs an update and adds at most one warning. The
        // latest VFR and IFR effective dates are fetched from the origin; if a fetch fails, the
        // exception is only checked for a server block and that manager value is not assigned.
        // Only the VFR date is compared with the root reference's date.
        try {
            val currentRootReference = aipDBManager.rootReference

            try {
                aipDBManager.latestEffectiveVfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(vfrEntryURL)
                aipDBManager.latestEffectiveIfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(ifrEntryURL)
            } catch (ex: Exception) {
                checkForBeingBlocked(ex, messages)
            }

            val latestEffectiveVfrIsoDateVfr = aipDBManager.latestEffectiveVfrIsoDate

            val currentEffectiveIsoDate = aipDBManager.effectiveIsoDateOfRootReference

            // A missing VFR date means the check failed. No root reference or no effective date
            // means there is no database. A VFR date later than the local one means a newer AIP
            // exists.
            val noEffectiveCheck = latestEffectiveVfrIsoDateVfr == null
            val noDatabase = currentRootReference == null || currentEffectiveIsoDate == null
            val newerDatabase =
                currentEffectiveIsoDate != null &&
                        latestEffectiveVfrIsoDateVfr != null &&
                        latestEffectiveVfrIsoDateVfr > currentEffectiveIsoDate

            if (pageLoadingError ||
                noEffectiveCheck ||
                noDatabase ||
                newerDatabase) {

                // When several conditions hold, the text follows this order: a failed check beats
                // a page loading error, which beats a missing database, which beats a newer
                // version.
                val text = when {
                    noEffectiveCheck -> "The effective date of the current AIP database could not be checked.<br>" +
                            "Maybe you don't have a network connection."
                    pageLoadingError -> "A page could not be loaded."
                    noDatabase -> "A valid local AIP database does not seem to exist yet."
                    newerDatabase -> "A newer version of the AIP is available. The effective date of your current version is " +
                            "<b>${currentEffectiveIsoDate}</b> " +
                            "but the latest version is from <b>${latestEffectiveVfrIsoDateVfr}</b>."

                    else -> ""
                }

                // A failed check gets an alarm prefix in front of the same text.
                if (noEffectiveCheck) {
                    messages += AIPModelMessage(
                        AIPModelMessageType.WARNING,
                        "AIP update",
                        "!!! Checking of AIP database failed !!!<br>" + text)
                } else {
                    messages += AIPModelMessage(AIPModelMessageType.WARNING, "AIP update", text)
                }
            }

        } catch (ex: Exception) {
            messages += AIPModelMessage(
                AIPModelMessageType.ERROR,
                "AIP update",
                "Something unexpected went wrong when checking for necessary database updates: ${ex.message}")
            log.error(ex) { "Exception:" }
        }
    }

    // Adds one error listing each outdated geo-info with its geo-info and page modification dates,
    // one per line. Nothing is added when the list is empty.
    private fun checkGeoInfoConsistency(messages: MutableList<AIPModelMessage>) {

        val updateList = aipDBManager.allGeoInfosWhichNeedUpdates

        if (updateList.isNotEmpty()) {
            val listAsString = updateList.joinToString("<br>") { item -> checkGeoInfoConsistencyItem(item) }
            messages += AIPModelMessage(
                AIPModelMessageType.ERROR,
                "AIP update",
                "<b>One or more page geo-infos are outdated!</b><br>" +
                        "Make sure you have enabled <i>automatic updates</i> and <i>overwrite</i> in the AIP update settings.<br><br>"
                        + listAsString)
        }
    }

    // One line of the outdated geo-info message: the geo-info name with both modification dates.
    private fun checkGeoInfoConsistencyItem(item: GetAllGeoInfosWhichNeedUpdates): String =
        "${item.name} (geo-info: ${item.geoModifIsoDate}, page: ${item.pageModifIsoDate})"

    // ----------------------------------------------------------------------------------------------

    override fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        icaoCode: String?,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean,
        verbose: Boolean,
        writeToFile: Boolean,
    ): Pair<String?, Map<Path, ByteArray>> =

        aipPageExporter.exportCroppedGeoreferencedPageImage(
            baseName,
            icaoCode,
            exportDir,
            pageImageBytes,
            geoRef,
            geoRefType,
            messagelist,
            preTransformImages,
            verbose,
            writeToFile,
        )

    // ----------------------------------------------------------------------------------------------

    // Stores the received core model metadata file and imports it into the database.
    private fun collectAIPCoreModelFromServerAction(systemCoreModelMetadataFileOkioPath: okio.Path,
                                                    fileSystem: okio.FileSystem,
                                                    resourceData: ByteArray?) {
        if (resourceData != null) {
            // Creates the parent directory before opening the sink, so writing does not fail on a
            // missing directory. A null response writes and imports nothing.
            systemCoreModelMetadataFileOkioPath.parent?.let { fileSystem.createDirectories(it) }

            fileSystem.sink(systemCoreModelMetadataFileOkioPath)
                .buffer().use { sink ->
                    sink.write(
                        resourceData
                    )
                }

            importCoreModelMetadataFromJsonString(resourceData.decodeToString())

            addMessage(
                AIPModelMessageType.INFO,
                title = "Initialization",
                text = "<b>The AIP core model was updated.</b><br>You may have to re-create your exported trip-kits."
            )
        }
    }

    // Reports a download error as an initialization error message.
    private fun collectAIPCoreModelFromServerError(message: String) {
        addMessage(
            AIPModelMessageType.ERROR,
            title = "Initialization",
            text = message
        )
    }

    // ----------------------------------------------------------------------------------------------

    // Reports the reset progress in the given language.
    private fun doIt(progress: CountingProgress, lang: AIPLang, counter: Int, deMsg: String, enMsg: String) {
        progress.progress(counter, if (lang == AIPLang.DE) deMsg else enMsg)
    }

    // ----------------------------------------------------------------------------------------------

    private fun importCoreModelMetadataTransaction(jsonString: String, dbManager: AIPDBManager) {

        // The version is decoded first. An incompatible file changes nothing in the database and
        // only adds an update hint, because the deletes below run only on the compatible path.
        val versionFormat = jsonFormat.decodeFromString<Version>(jsonString)
        val metaFileSemVer = SemVer.parse(versionFormat.version)

        if (metaFileSemVer.major == coreModelMetadataVersion.major
            && metaFileSemVer.minor <= coreModelMetadataVersion.minor) {

            val coreModelMetadata = jsonFormat.decodeFromString<CoreModelMetadata>(jsonString)

            // Retrieve rotated pages from the current database; their rotation is restored in the end.
            val allRotatedPagesBeforeUpdate = dbManager.allRotatedPages
            // Folders, pages and references are deleted and re-inserted from the file, so the
            // tables match the file exactly. The captured rotations are written back last, so the
            // user's rotations win over the file's values.
            dbManager.deleteAllFolders()
            dbManager.deleteAllPages()

            dbManager.deleteAllReferences()

            coreModelMetadata.folders.forEach {
                dbManager.insertOrReplaceFolder(
                    it.id,
                    it.parentId,
                    it.effectiveIsoDate,
                    false
                )
            }
            coreModelMetadata.pages.forEach {
                dbManager.insertOrReplacePage(
                    it.id,
                    it.effectiveIsoDate,
                    it.modifIsoDate,
                    it.headline,
                    it.rotationOffset)
            }
            coreModelMetadata.references.forEach {
                dbManager.insertOrReplaceReference(
                    it.refId,
                    it.parentId,
                    it.childId,
                    it.childIndex,
                    it.title_de,
                    it.title_en,
                    it.isFolder,
                    it.pageIndex
                )
            }
            allRotatedPagesBeforeUpdate.forEach { page ->
                dbManager.updatePageRotation(page.rotationOffset.toInt(), page.id)
            }

            log.debug { "AIP core model stored in database." }

        } else {
            addMessage(
                AIPModelMessageType.ERROR,
                title = "Initialization",
                text = "AIP core model is not compatible " +
                        "with current software version.<br>Please update to the latest version from:<br>" +
                        "<i>$softwareUpdateUrl</i>"
            )
        }
    }

    // ----------------------------------------------------------------------------------------------

    private fun exportDiffIsDirectAerodromePage(pageId: String): Boolean {
        return this.aipMetaModelWrapper.isDirectAerodromePage(pageId)
    }

    // ----------------------------------------------------------------------------------------------

    // Stores the received initial database config file.
    private fun collectInitialDatabaseFromServerAction(systemDatabaseConfigFileOkioPath: okio.Path,
                                                       fileSystem: okio.FileSystem,
                                                       resourceData: ByteArray?) {
        // Unlike the core model helper, this creates the parent directory even when no data
        // arrived; only a non-null response writes the file.
        systemDatabaseConfigFileOkioPath.parent?.let { fileSystem.createDirectories(it) }

        if (resourceData != null) {
            fileSystem.sink(systemDatabaseConfigFileOkioPath)
                .buffer().use { sink ->
                    sink.write(
                        resourceData
                    )
                }
            log.debug { "Initial database config retrieved from server." }
        }
    }

    // Download problems with the initial database are reported as warnings, not errors.
    private fun collectInitialDatabaseFromServerError(message: String) {
        addMessage(
            AIPModelMessageType.WARNING,
            title = "Initialization",
            text = message
        )
    }

    // Reports the progress in steps of five percent and returns the progress that is now reported.
    private fun reportInitialDatabaseProgress(reportedProgress: Int, progress: Float): Int {
        // Progress 0.37 gives 0.37 * 20 = 7.4, truncated to 7, times 5 = 35. The message appears
        // only when this differs from the value the caller kept from the previous call.
        val intProgress = (progress * 20).toInt() * 5
        if (intProgress != reportedProgress) {
            addMessage(AIPModelMessageType.INFO, "", "Initializing internal database $intProgress% complete. Please wait.")
        }
        return intProgress
    }

    // Writes the database file and confirms it with a message. A null response writes nothing and
    // adds no message.
    private fun writeInitialDatabase(systemDatabaseFileOkioPath: okio.Path, fileSystem: okio.FileSystem, resourceData: ByteArray?) {
        systemDatabaseFileOkioPath.parent?.let { fileSystem.createDirectories(it) }
        resourceData?.let { data ->
            fileSystem.write(systemDatabaseFileOkioPath) {
                write(data)
            }
            addMessage(AIPModelMessageType.INFO, "Initialization", "Internal database successfully initialized.")
        }
    }

    private fun reportInitialDatabaseWarning(message: String) {
        addMessage(AIPModelMessageType.WARNING, "Initialization", message)
    }

    // Stores the downloaded aux metadata and imports it silently. Decoding or version errors from
    // the import are not caught here.
    private fun writeAuxModelMetadata(systemAuxModelMetadataFileOkioPath: okio.Path, fileSystem: okio.FileSystem, resourceData: ByteArray?) {
        systemAuxModelMetadataFileOkioPath.parent?.let { fileSystem.createDirectories(it) }
        resourceData?.let { data ->
            fileSystem.write(systemAuxModelMetadataFileOkioPath) {
                write(data)
            }
            importAuxModelMetadataFromJsonString(data.decodeToString(), true)
            log.debug { "Updated auxiliary model metadata from server imported into database." }
        }
    }

    private fun reportAuxModelMetadataError(message: String) {
        addMessage(AIPModelMessageType.ERROR, "Initialization", message)
    }

    // pdfPageInfoForPageReference may throw for a page it cannot resolve, which aborts the whole
    // export.
    private fun addPdfPageInfoOfAIP(pdfPageInfos: MutableList<PDFPageInfo>, sections: List<String>, reference: AIPReference) {
        pdfPageInfos.add(pdfPageInfoForPageReference(sections = sections, pageReference = reference))
    }

    // Collects every page in visiting order, skipping whole top-level chapters listed in
    // excludedReferences, which are matched against the second path element; the root itself is
    // always visited. A page's sections are the titles of its ancestors in the manager's language.
    // The counter starts at counterOffset and advances for chapters and pages alike.
    private fun exportAIPAsPDF(
        counterOffset: Int,
        baseName: String,
        progress: CountingProgress?,
        excludedReferences: Set<AIPReference>,dbManager: AIPDBManager,
        ): ExportResult {
        val pdfPageInfos = mutableListOf<PDFPageInfo>()
        var selectedPagesCounter = counterOffset
        aipDBManager.visitAllReferences { reference: AIPReference, pathToReference: List<AIPReference> ->
            if (pathToReference.size == 1 || !excludedReferences.contains(pathToReference[1])) {
                if (reference.isFolder) {
                    if (progress != null) {
                        progress.progress(++selectedPagesCounter, "Exporting chapter '${reference.title(lang = dbManager.language)}'")
                    }
                } else {
                    if (progress != null) {
                        progress.progress(
                            ++selectedPagesCounter,
                            "Exporting page '${reference.title(
                                lang = dbManager.language
                            )}'"
                        )
                    }
                    val sections = pathToReference.subList(0, pathToReference.size - 1).map { it.title(lang = dbManager.language) }
                    addPdfPageInfoOfAIP(pdfPageInfos = pdfPageInfos, sections = sections, reference = reference)
                }
            }
            true
        }
        val messagelist = mutableListOf<AIPModelMessage>()
        val targetPath = aipPageExporter.exportPageImagesAsPDF(baseName = baseName, exportDir = _exportDir.toString(), pageImgFitWidth = pageImgFitWidth, pageImgFitHeight = pageImgFitHeight, pdfPageInfos = pdfPageInfos, messagelist = messagelist)

        // With a progress handler, the exporter's messages are reported through it, numbered from
        // 0, instead of being added to the state.
        if (progress != null) {
            // Report messages over progressCallback
            messagelist.forEachIndexed { index, message -> progress.progress(index, "${message.type} ${message.text}") }
        } else {
            addMessages(messages = messagelist)
        }
        return ExportResult(
            targetPath = targetPath,
            messagelist = messagelist
        )
    }

    private fun addPdfPageInfoOfPages(
        pdfPageInfos: MutableList<PDFPageInfo>,
        sections: List<String>,
        reference: AIPReference
    ) {
        pdfPageInfos.add(pdfPageInfoForPageReference(sections = sections, pageReference = reference))
    }
    // Builds one PDF from the given references. A page reference adds itself without sections. A
    // folder adds only its direct child pages under one section, named after the folder or 'ICAO
    // name' for an aerodrome folder; nested folders are not descended into. The counter advances
    // once per reference, not per page.
    private fun exportPagesAsPDF(
        counterOffset: Int,
        references: List<AIPReference>,
        baseName: String,
        exportDir: String,
        progress: CountingProgress?,
        dbManager: AIPDBManager,
    ): ExportResult {
        val pdfPageInfos = mutableListOf<PDFPageInfo>()
        val messagelist = mutableListOf<AIPModelMessage>()
        var selectedPagesCounter = counterOffset
        for (reference in references) {
            if (reference.isFolder) {
                if (progress != null) {
                    progress.progress(
                        ++selectedPagesCounter,
                        "Exporting pages for '${reference.title(lang = dbManager.language)}'"
                    )
                }
                val section =
                    if (isAerodromeFolderReference(reference=reference)) {
                        val icao = getAerodromeICAOExtracts(aipReference = reference)
                        "${icao.icaoCode} ${icao.aerodromeName}"
                    } else {
                        reference.title(lang = dbManager.language)
                    }
                val descendingReferences = aipDBManager.childReferencesOfFolder(reference.childId)
                descendingReferences.forEach { childReference ->
                    if (!childReference.isFolder) {
                        addPdfPageInfoOfPages(pdfPageInfos = pdfPageInfos, sections = listOf(section), reference = childReference)
                    }
                }
            } else {
                if (progress != null) {
                    progress.progress(
                        ++selectedPagesCounter,
                        "Exporting page for '${reference.title(lang = dbManager.language)}'"
                    )
                }
                addPdfPageInfoOfPages(pdfPageInfos = pdfPageInfos, sections = emptyList(), reference = reference)
            }
        }
        val targetPath =
            aipPageExporter.exportPageImagesAsPDF(
                baseName = baseName,
                exportDir = exportDir,
                pageImgFitWidth = pageImgFitWidth,
                pageImgFitHeight = pageImgFitHeight,
                pdfPageInfos = pdfPageInfos,
                messagelist = messagelist
            )
        // Messages go to the state only when there is no progress handler; with one, they stay in
        // the returned result.
        if (progress == null) {
            addMessages(messages = messagelist)
        }
        return ExportResult(
            targetPath = targetPath,
            messagelist = messagelist
        )
    }

    /**
     * Imports the page rotations and the page geo references of the given auxiliary model metadata
     * and collects the names of the imported, skipped, invalid and deleted geo references.
     */
    private fun importAuxModelMetadata(
        auxModelMetadata: AuxModelMetadata,
        importedNames: MutableList<String>,
        skippedNames: MutableList<String>,
        invalidNames: MutableList<String>,
        deletedNames: MutableList<String>,
        dbManager: AIPDBManager
    ) {
        // Page rotations are applied first, each in its own try, so one bad entry is logged and
        // skipped.
        auxModelMetadata.pageRotations?.forEach { rot ->
            try {
                aipDBManager.updatePageRotation(rotationOffset = rot.rotationOffset, id = rot.pageId)
            } catch (e: Exception) {
                // Log error but continue with other imports
                log.error(e) { "Exception: ${e.message}" }
            }
        }

        // Each geo-info lands in exactly one list. It is invalid per isValid, or skipped when
        // overwriting is off and the page already has a geo-info, or imported otherwise. An
        // imported geo-info also sets the page's rotation to the rotation it was made for.
        auxModelMetadata.pageGeoInfos.forEach { agr ->
            if (isValid(geoReference = agr)) {
                if (aipDBManager.useGeoRefOverwriteOnImport || aipDBManager.pageGeoInfo(id = agr.info.permPageId) == null) {
                    dbManager.setGeoReferenceOfPage(pagePermId = agr.info.permPageId, geoReference = agr)
                    aipDBManager.page(id = agr.info.permPageId)?.also { page ->
                        if (agr.info.rotationOffset != page.rotationOffset.toInt())
                            aipDBManager.updatePageRotation(rotationOffset = agr.info.rotationOffset, id = page.id)
                    }
                    importedNames.add(agr.name)
                } else {
                    skippedNames.add(agr.name)
                }
            } else {
                invalidNames.add(agr.name)
            }
        }
        // With overwriting on, the import replaces the stored set: stored geo-infos for pages A
        // and B, with an import holding only A, delete B and record its name. With overwriting
        // off, nothing is deleted.
        if (aipDBManager.useGeoRefOverwriteOnImport) {
            // remove obsolete entries after import
            val newPageGeoInfosMap = auxModelMetadata.pageGeoInfos.map { it.info.permPageId to it }.toMap()
            aipDBManager.allPageGeoInfos.forEach { pageGeoInfo ->
                if (!newPageGeoInfosMap.containsKey(pageGeoInfo.id)) {
                    aipDBManager.deletePageGeoInfo(pageGeoInfo.id)
                    deletedNames.add(pageGeoInfo.name)
                }
            }
        }
    }


    // Accepts only the aerodrome pages
    private fun aerodromeModelFilter(reference: AIPReference): Boolean =
        isAerodromePageReference(reference)

    // Selects a page in one transaction, refreshing stale data first. Each pass resolves the
    // parent folder and reloads the page if it is missing or outdated. It reloads the image if it
    // is missing, older than the page or of a different checksum, then checks the georeference. An
    // inconsistent georeference triggers a second, forced pass, which always yields the result.
    private fun doSelectPage(reference: AIPReference): SelectionResult =
        aipDBManager.runInsideTransactionWithResult {
            var iteration = 1
            val maxIterations = 3
            val messages = ArrayList<AIPModelMessage>()
            var geoReference: AIPPageGeoReference? = null
            var page: AIPPage? = null
            var highResImageData: ByteArray? = null
            var isConsistent = false
            var ready = false
            var result: SelectionResult? = null
            // Trace: pass 1 runs with iteration 1. If it is not ready, iteration becomes 2, still
            // below maxIterations 3, so pass 2 runs; there, iteration > 1 forces the reloads and
            // sets the result, so at most two passes run.
            do {
                messages.clear()

                reference.parentId?.let { parentId ->
                    resolveFolder(parentId)
                }

                val latestKnownEffectiveIsoDate =
                    aipDBManager.latestKnownEffectiveIsoDate(aipTypeOfPermId(reference.childId))

                page = aipDBManager.page(reference.childId)

                val isPageNull = page == null
                val isPageOutdated = page?.let { aipPage ->
                    latestKnownEffectiveIsoDate?.let { latestDate ->
                        aipPage.effectiveIsoDate < latestDate
                    } ?: false
                } ?: false

                val isPageUpdateNeeded = isPageNull || isPageOutdated || iteration > 1
                if (isPageUpdateNeeded) {
                    if (isPageNull) {
                        // A page not yet stored is resolved with rotation 0. A stored page gets
                        // the rotation recorded in the aux metadata, or 0 when none is recorded.
                        resolvePage(reference.childId, rotationOffset = 0)
                    } else {
                        resolvePage(
                            reference.childId,
                            aipMetaModelWrapper.pageRotations[reference.childId]?.rotationOffset ?: 0
                        )
                    }
                    // the page has been updated
                    page = aipDBManager.page(reference.childId)
                }

                val coreModelChecksumHexValue =
                    aipMetaModelWrapper.getPageImageMetadata(reference.childId)?.checksumHexValue
                val storedImageOriginalChecksumHexValue =
                    aipDBManager.highResImageOrigChecksum(reference.childId)?.checksumHexValue
                // A missing core model checksum counts as up to date, so only a known checksum
                // that differs forces a reload.
                val checksumHexValueIsLatest = coreModelChecksumHexValue == null ||
                        coreModelChecksumHexValue == storedImageOriginalChecksumHexValue

                var highResImage = aipDBManager.highResImage(reference.childId)
                val isHighResImageNull = highResImage == null
                val isHighResImageOutdated = highResImage?.let { image ->
                    page?.let { aipPage ->
                        image.modifIsoDate < aipPage.modifIsoDate
                    } ?: false
                } ?: false

                var highResImageLoadingError = false
                // The old image is deleted before reloading. If both the old image and the page
                // existed, the old image is kept as the deprecated version, and an info message
                // says the page was updated.
                if (isHighResImageNull || isHighResImageOutdated || !checksumHexValueIsLatest || iteration > 1) {
                    if (isHighResImageNull) {
                        log.debug { "Loading high-res image '${reference.title_en}' because it does not exist yet." }
                    }
                    if (isHighResImageOutdated) {
                        log.debug { "Updating high-res image '${reference.title_en}' because it may be outdated." }
                    }
                    val previousHighResImage = highResImage
                    aipDBManager.deleteHighResImage(reference.childId)
                    loadPageHighResImageFromServer(reference)
                    highResImage = aipDBManager.highResImage(reference.childId)
                    highResImageLoadingError = highResImage == null
                    if (page != null && previousHighResImage != null) {
                        // previous high-res image existed, it is thus replaced by a new high-res image
                        log.debug { "Updating deprecated high-res image for '${reference.title_en}'." }
                        // the previous high-res image is moved to the deprecated high-res images
                        previousHighResImage.let { deprecatedHighResImageOld ->
                            aipDBManager.insertOrReplaceDeprecatedHighResImage(
                                id = deprecatedHighResImageOld.id,
                                effectiveIsoDate = deprecatedHighResImageOld.effectiveIsoDate,
                                modifIsoDate = deprecatedHighResImageOld.modifIsoDate,
                                image = deprecatedHighResImageOld.image
                            )
                        }
                        messages.add(
                            AIPModelMessage(
                                AIPModelMessageType.INFO,
                                "Page loading",
                                "Page '${reference.title_en}' was recently updated."
                            )
                        )
                    } else {
                        log.debug { "No update of deprecated high-res image for '${reference.title_en}' needed." }
                    }
                } else {
                    log.debug { "No update of '${reference.title_en}' needed." }
                }

                val thumbImageData = aipDBManager.thumbnailImage(reference.childId)?.image
                highResImageData = highResImage?.image
                val deprecatedHighResImage = aipDBManager.deprecatedHighResImage(reference.childId)
                val deprecatedHighResImageData = deprecatedHighResImage?.image
                // When no high-res image could be obtained, the thumbnail stands in for the page
                // image and an error message says so.
                val imageData = highResImageData ?: thumbImageData
                geoReference = null
                isConsistent = false

                if (highResImageData != null) {
                    page?.let { aipPage ->
                        val pageGeoInfo = aipDBManager.pageGeoInfo(aipPage.id)
                        if (pageGeoInfo != null) {
                            geoReference = asAIPPageGeoReference(pageGeoInfo)
                            // The georeference's rotation wins over the page's: a mismatch
                            // rewrites the page rotation in memory and in the database before
                            // consistency is checked.
                            if (aipPage.rotationOffset != pageGeoInfo.rotationOffset) {
                                page = aipPage.copy(rotationOffset = pageGeoInfo.rotationOffset)
                                aipDBManager.updatePageRotation(
                                    pageGeoInfo.rotationOffset.toInt(),
                                    pageGeoInfo.id
                                )
                            }
                            isConsistent = areConsistent(
                                page ?: error("page is unexpectedly null"),
                                geoReference ?: error("geoReference is unexpectedly null"),
                                highResImageData,
                                messages
                            )
                        }
                    }
                } else {
                    messages.add(
                        AIPModelMessage(
                            AIPModelMessageType.ERROR,
                            "Page loading",
                            "Using image with reduced resolution for '${
                                reference.title(
                                    aipModelState.value.language
                                )
                            }'"
                        )
                    )
                }

                // A failed image download or a missing page also runs the update check with
                // pageLoadingError, which always adds a warning.
                if (highResImageLoadingError || page == null) {
                    databaseUpdateNecessary(messages, true)
                }

                val originalChecksum = page?.let { aipPage ->
                    imageData?.let {
                        // Null when only the thumbnail stands in for a missing high-res image.
                        aipDBManager.highResImageOrigChecksum(aipPage.id)
                    }
                }
                // The result is taken at once when there is no georeference or it is consistent.
                // The selection always starts with georeference updates locked.
                if (geoReference == null || isConsistent || iteration > 1) {
                    result = SelectionResult(
                        selection = AIPModelSelection(
                            reference = reference,
                            referencePath = aipDBManager.pathToReference(reference).toPersistentList(),
                            page = page,
                            pageThumbnail = thumbImageData,
                            pageImage = imageData,
                            origChecksumHexValue = originalChecksum?.checksumHexValue,
                            origChecksumAlgorithm = originalChecksum?.checksumAlgorithm,
                            pageGeoReference = geoReference,
                            pageGeoReferenceIsConsistent = isConsistent,
                            pageGeoReferenceUpdatesLocked = true,
                            deprecatedPageImage = deprecatedHighResImageData,
                            deprecatedPageImageXOffset = deprecatedHighResImage?.xOffset?.toInt()
                                ?: 0,
                            deprecatedPageImageYOffset = deprecatedHighResImage?.yOffset?.toInt()
                                ?: 0,
                        ),
                        messages = messages.toPersistentList()
                    )
                    ready = true
                }
                iteration++
            } while (!ready && iteration < maxIterations) //wait for Geo-Reference
            // result is set on the pass that ends the loop, so the !! cannot fail here.
            return@runInsideTransactionWithResult result!!
        }

    // Target path of an export, which is null when nothing was written, together with the messages
    // to show.
    private data class ExportResult(
        val targetPath: Path?,
        val messagelist: List<AIPModelMessage>
    )

    // One pending georeference write for _geoReferenceUpdateState; a null geoReference clears the
    // page's georeference.
    private data class GeoReferenceUpdate(val pageId: String, val geoReference: AIPPageGeoReference?)

    companion object {
        private val log: Logger = logging()
    }

}
