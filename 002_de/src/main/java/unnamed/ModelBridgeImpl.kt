/*
 * Wires the desktop application together: it reads command-line options, starts the Koin
 * container, chooses the root directory and sets up the slf4j simple logger. It then configures
 * the application, master and map models and tidies outdated directories under the user's home.
 * Finally it either starts and stops the models for the GUI or runs a trip-kit export in batch
 * mode. The parsed options and the environment log level are shared state across calls, so
 * initialize must run first and configure before start, appName or executeBatchJobs.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.doNotGoToSleep
import de.zalrarix.aipbrowserde.platformModule
import de.zalrarix.aipbrowserde.supportMapDisplay
import de.zalrarix.aipbrowserde.systemModule
import de.zalrarix.aipbrowserde.gui.guiModule
import de.zalrarix.aipbrowserde.gui.screens.common.BatchProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.screens.common.hasNoErrors
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.modelModule
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.maps.MapModelImpl
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.appicon
import de.zalrarix.core.files.okio.SystemFileSystem
import de.zalrarix.core.logging.KotlinLoggerFactory
import de.zalrarix.core.logging.canRegisterLoggerFactory
import de.zalrarix.core.logging.logging
import de.zalrarix.core.logging.registerLoggerFactory
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import io.github.vinceglb.filekit.FileKit
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.cli.ArgParser
import kotlinx.cli.ArgType
import kotlinx.cli.default
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okio.Path.Companion.toPath
import org.jetbrains.compose.resources.painterResource
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlin.text.substringAfterLast

internal class ModelBridgeImpl: KoinComponent {
    /**
     * Option values below hold their defaults or command-line values only after initialize has
     * called parse on this parser.
     */
    private val parser = ArgParser("AIPBrowserDE")
    /**
     * The empty default means no alternative; initialize then falls back to ".AIPBrowserDE".
     */
    private val altRootDir by parser.option(
        ArgType.String,
        fullName = "altRootDir",
        description = "Alternative root directory."
    ).default("")
    /**
     * ArgType.Choice turns the command-line text into a Boolean with toBoolean and accepts only
     * true or false.
     */
    private val supportExpertFunctions by parser.option(
        ArgType.Choice(listOf(true, false), { it.toBoolean() }),
        fullName = "supportExpertFunctions",
        description = "Support the expert functions."
    ).default(false)
    private val supportIFR by parser.option(
        ArgType.Choice(listOf(true, false), { it.toBoolean() }),
        fullName = "supportIFR",
        description = "Support browsing the AIP IFR."
    ).default(true)
    private val logToFile by parser.option(
        ArgType.Choice(listOf(true, false), { it.toBoolean() }),
        fullName = "logToFile",
        description = "Write logs into a file."
    ).default(true)
    /**
     * The chosen name is lowercased before it goes to slf4j, and the AIPBrowserDE_LogLevel
     * environment variable overrides it.
     */
    private val defaultLogLevel by parser.option(
        ArgType.Choice(listOf("Debug", "Info", "Warn", "Error", "Off"), { it }),
        fullName = "defaultLogLevel",
        description = "Default log level."
    ).default("Info")
    val exportTripKit by parser.option(
        ArgType.String,
        fullName = "exportTripKit",
        description = "Export the trip-kit according to the given trip-kit configuration file in batch mode without GUI."
    ).default("")
    /**
     * A non-blank exportTripKit path is the only thing that selects batch mode.
     */
    val runInBatchMode: Boolean
        get() = exportTripKit.isNotBlank()
    /**
     * Set in initialize from the environment and read again in configure, which uses it to log
     * that the option was overridden.
     */
    private var envLogLevel: String? = null
    fun initialize(args: Array<String>) {
        val libraryPath = System.getProperty("compose.application.resources.dir")
        // Appends the Compose resources directory to java.library.path with the platform
        // separator, leaving existing entries first.
        if ( libraryPath != null ) System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + libraryPath)
        // Set before parsing and before the log level is lowercased with the default locale, so
        // both run under the German locale.
        Locale.setDefault(Locale.GERMANY)
        parser.parse(args)
        // Koin must be running before any inject call below or in the other methods.
        startKoin {
            printLogger(level = Level.WARNING)
            modules(
                systemModule,
                modelModule,
                guiModule,
                platformModule
            )
        }
        val storageService by inject<StorageService>()
        val altRootDirPropertyName = "AIP_BROWSER_DE_RELATIVE_ROOT_DIR"
        // Root directory precedence: the system property AIP_BROWSER_DE_RELATIVE_ROOT_DIR, then
        // --altRootDir, then ".AIPBrowserDE". For example, with no property and --altRootDir=data
        // the root is "data".
        val rootDirDefault: String = if (altRootDir.isNotBlank()) altRootDir else ".AIPBrowserDE"
        val rootDirProperty = System.getProperty(altRootDirPropertyName)
        // Only the system-property path is checked for existence; a path given by --altRootDir is
        // passed on unchecked.
        if ( rootDirProperty != null ) require(SystemFileSystem.exists(rootDirProperty.toPath())) { "Alternative root directory must exist." }
        val rootDir = System.getProperty(altRootDirPropertyName, rootDirDefault)
        (storageService as StorageServiceImpl).init(rootDir)
        // FileKit gets the chosen root directory for both of its directory arguments.
        FileKit.init("AIPBrowserDE", File(rootDir), File(rootDir))
        envLogLevel = System.getenv("AIPBrowserDE_LogLevel")
        // The environment wins over the option: AIPBrowserDE_LogLevel=Debug with
        // --defaultLogLevel=Warn gives "debug".
        val logLevel = envLogLevel ?: defaultLogLevel
        try {
            // The slf4j simple logger reads these properties when it initializes, so they are set
            // before registerLoggerFactory and before any logging call.
            System.setProperty("org.slf4j.simpleLogger.showDateTime", "true")
            System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true")
            System.setProperty("org.slf4j.simpleLogger.showThreadName", "false")
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", logLevel.lowercase(Locale.getDefault()))
            with (storageService) {
                if (logToFile) {
                    // A null logs path makes the !! throw, which the catch below turns into a
                    // console message, leaving logging without a file.
                    val logFile = "${privateStoragePath("logs")!!}/AIPBrowserDE.log"
                    with(File(logFile)) {
                        // Each run starts a fresh log file by deleting the previous one.
                        if (exists()) delete()
                    }
                    System.setProperty("org.slf4j.simpleLogger.logFile", logFile)
                }
            }
        } catch (e: Exception) {
            System.err.println("Logging configuration failed.")
            e.printStackTrace()
        }
        // Registration happens only after all logging properties are in place.
        if (canRegisterLoggerFactory) registerLoggerFactory(KotlinLoggerFactory())
    }
    /**
     * A null aipVariant is passed through unchanged to the master model.
     */
    fun configure(aipVariant: AIPVariant? = null) {
        val storageService by inject<StorageService>()
        val appModel by inject<AppModel>()
        val masterModel by inject<MasterModel>()
        val mapModel by inject<MapModel>()
        val log = logging()
        if (envLogLevel != null) log.warn { "Default log level '$defaultLogLevel' was overridden to '${envLogLevel}' by environment variable 'AIPBrowserDE_LogLevel'." }
        log.info { "java.vm.name: ${System.getProperty("java.vm.name","(undefined)")}" }
        log.info { "java.runtime.version: ${System.getProperty("java.runtime.version","(undefined)")}" }
        log.info { "os.name: ${System.getProperty("os.name","(undefined)")}" }
        log.info { "os.arch: ${System.getProperty("os.arch","(undefined)")}" }
        log.info { "java.vendor: ${System.getProperty("java.vendor","(undefined)")}" }
        log.info { "java.library.path: ${System.getProperty("java.library.path")}" }
        // Example with max 4096, total 1024 and free 256: used 768, unassigned 3072, totally
        // available 3328.
        with(Runtime.getRuntime()) {
            log.info { "Max Heap Size = maxMemory() = ${maxMemory()}" }
            log.info { "Current Heap Size = totalMemory() = ${totalMemory()}" }
            log.info { "Available in Current Heap = freeMemory() = ${freeMemory()}" }
            log.info { "Currently Used Heap = ${totalMemory() - freeMemory()}" }
            log.info { "Unassigned Heap = ${maxMemory() - totalMemory()}" }
            log.info { "Currently Totally Available Heap Space = ${maxMemory() - totalMemory() + freeMemory()}" }
        }
        // The !! throws if no cache path is available, before any model is configured.
        storageService.privateStoragePath("cache")!!.let { System.setProperty("pdfbox.fontcache", it) }
        val defaultExportDirName = "AIPBrowserDE-Export"
        // Move or remove directories and files with outdated names.
        File(File(System.getProperty("user.home")), ".AIPBrowserDE/aip").let { wrongAIPDir ->
            File(File(System.getProperty("user.home")), ".AIPBrowserDE/aip-vfr").let { rightAIPDir ->
                if (wrongAIPDir.isDirectory) {
                    // The rename happens only when aip-vfr is missing, so existing aip-vfr data is
                    // never replaced; the Boolean result of renameTo is ignored. These paths are
                    // fixed under user.home, not under the root chosen in initialize.
                    if (!rightAIPDir.exists()) {
                        wrongAIPDir.renameTo(rightAIPDir)
                    }
                }
            }
        }
        File(File(System.getProperty("user.home")), "AIPBroswerDE-Export").let { wrongExportDir ->
            File(File(System.getProperty("user.home")), defaultExportDirName).let { rightExportDir ->
                if (wrongExportDir.isDirectory) {
                    // Unlike the block above, this rename does not check whether the target
                    // exists; a failed rename is silently ignored.
                    wrongExportDir.renameTo(rightExportDir)
                }
            }
        }
        File(File(System.getProperty("user.home")), ".AIPBrowserDE/geo").let { oldGeoDir ->
            if (oldGeoDir.isDirectory) {
                // The whole geo tree is removed, including its contents.
                oldGeoDir.deleteRecursively()
            }
        }
        File(File(System.getProperty("user.home")), ".AIPBrowserDE/aip-vfr/aipde-config.json").let { oldDbConfigFile ->
            if (oldDbConfigFile.exists()) {
                oldDbConfigFile.delete()
            }
        }
        File(File(System.getProperty("user.home")), ".AIPBrowserDE/aip-vfr/aipde.db").let { oldDbFile ->
            if (oldDbFile.exists()) {
                oldDbFile.delete()
            }
        }
        File(File(System.getProperty("user.home")), ".AIPBrowserDE/root-config.json").let { oldRootConfigFile ->
            if (oldRootConfigFile.exists()) {
                oldRootConfigFile.delete()
            }
        }
        // Models are bound to GlobalScope, so their coroutines are not cancelled by this class.
        appModel.configure(GlobalScope)
        // The final lambda receives a Boolean from the master model and copies it into
        // doNotGoToSleep.active.
        masterModel.configure(
            defaultExportDirName,
            GlobalScope,
            supportIFR,
            supportExpertFunctions,
            aipVariant
        ) { doNotGoToSleep.active = it }
        // On first run the map configuration is copied from a classpath resource named after the
        // file; an existing file is kept as is.
        if (supportMapDisplay) {
            File(storageService.privateStoragePath("maps")!!).let { mapsDir ->
                File(mapsDir,"map_configurations.json").let { mapConfFile ->
                    if (!mapConfFile.exists()) {
                        // A relative resource name resolves against this class's package; a
                        // missing resource raises IllegalStateException and stops configure.
                        javaClass.getResourceAsStream(mapConfFile.name)?.use {
                            Files.copy(it, mapConfFile.toPath())
                        }
                            ?: throw IllegalStateException("Cannot access resource ${mapConfFile.name}.")
                    }
                }
            }
            (mapModel as MapModelImpl).configure(storageService.privateStoragePath("maps")!!,GlobalScope)
        }
        log.info { appModel.appModelState.value.config }
    }
    /**
     * Requires configure to have filled the app config; otherwise the !! throws
     * NullPointerException.
     */
    fun appName(): String = inject<AppModel>().value.appModelState.value.config!!.release.appname
    @Composable
    fun appIconPainter(): Painter = painterResource(Res.drawable.appicon)
    /**
     * Models start in the order app, master, map.
     */
    fun start() {
        inject<AppModel>().value.start()
        inject<MasterModel>().value.start()
        (inject<MapModel>().value as MapModelImpl).start()
    }
    /**
     * Models stop in the order master, app, map.
     */
    fun stop() {
        inject<MasterModel>().value.stop()
        inject<AppModel>().value.stop()
        (inject<MapModel>().value as MapModelImpl).stop()
    }
    /**
     * The AIP model is initialized in the foreground first; the export then runs under
     * runBlocking, which blocks the calling thread until it finishes. Without an export path the
     * result is true.
     */
    fun executeBatchJobs() : Boolean {
        val executionResult = inject<AIPModel>().value.run {
            initialize(sendToBackground = false)
            var hasNoErrors = true
            if (exportTripKit.isNotBlank()) runBlocking {
                if (!this@ModelBridgeImpl.exportTripKit(exportTripKit)) hasNoErrors = false
            }
            hasNoErrors
        }
        return executionResult
    }
    /**
     * Returns false for a missing or unreadable config file, otherwise true only when the export
     * produced no ERROR events and the model reports no errors.
     */
    private suspend fun exportTripKit(tripKitConfigFile: String): Boolean {
        val log = logging()
        val tripKitConfigFilePath = tripKitConfigFile.toPath()
        if (!SystemFileSystem.exists(tripKitConfigFilePath)) {
            log.error { "Trip-kit config file does not exist." }
            return false
        }
        // Unknown keys are skipped, and with coerceInputValues an invalid value for a property
        // that has a default gets that default instead of failing.
        val jsonEngine = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            coerceInputValues = true
            explicitNulls = false
        }
        // A file that is no trip-kit config (malformed JSON, missing fields) fails the job like a missing file.
        val config = runCatching { SystemFileSystem.read(tripKitConfigFile.toPath()) { jsonEngine.decodeFromString<TripKitConfig>(readUtf8()) } }
            .getOrElse { log.error(it) { "Trip-kit config file cannot be read." }; return false }
        // Setting the variant on the master model can start the background update that the wait
        // below depends on.
        inject<MasterModel>().value.aipVariant = config.aipVariant
        val aipModel by inject<AIPModel>()
        // A changed variant is initialized in the background; the export waits until it is done.
        aipModel.aipModelState.first { !it.isUpdatingDatabase }
        val progressReporter = aipModel.run {
            // For "/home/u/trips/alps.json" every ".json" is removed and the text after the last
            // slash remains: "alps".
            val tripKitName = tripKitConfigFile.replace(".json","").substringAfterLast('/')
            val progressHandler = BatchProgressHandlerImpl(tripKitName)
            clearMessages()
            // sendToBackground = false runs the export inline, so the progress events are complete
            // when the handler is returned.
            exportTripKit(tripKitConfigFile, progressHandler, sendToBackground = false)
            progressHandler
        }
        // Any ERROR-type progress event marks the job as failed, even if the model itself reports
        // no errors.
        val noErrorEvents = progressReporter.progressEvents.none { it.type == ProgressEventType.ERROR }
        return noErrorEvents && aipModel.hasNoErrors()
    }
}
