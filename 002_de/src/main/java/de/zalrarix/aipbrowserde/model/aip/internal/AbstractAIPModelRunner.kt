/*
 * Sets up a headless run of the AIP model. Construction ensures a root directory under the user's
 * home, extends the native library path, then initializes, configures and starts ModelBridge. It
 * then resolves the master model, scraper factory and AIP model through Koin, and blocks until the
 * database update ends. Kotlin runs initializers in declaration order, so the bridge is started
 * before the second init first reads the lazily injected properties.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.files.SystemPathSeparator
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.ModelBridge

internal abstract class AbstractAIPModelRunner(
    alternativeRelRootDir: String? = null,
    aipVariant: AIPVariant = AIPVariant.VFR,
    protected val verbose: Boolean = false,
    defaultLogLevel: String = "Info"
): KoinComponent {

    protected val userHomeDir = System.getProperty("user.home")
    protected val relRootDir: String = alternativeRelRootDir ?: ".AIPBrowserDE"
    /**
     * The path is home plus "/" plus relRootDir plus "/". createDirectories also creates any
     * missing parents.
     */
    protected val rootDir: Path = Path(System.getProperty("user.home") + "/" + relRootDir + "/").also {
        SystemFileSystem.createDirectories(it)
        if (alternativeRelRootDir != null) {
            require(SystemFileSystem.exists(Path("$userHomeDir/$alternativeRelRootDir/")))
            // The property is set only when a custom relative directory was given.
            System.setProperty("AIP_BROWSER_DE_RELATIVE_ROOT_DIR", alternativeRelRootDir)
        }
    }

    init {
        // The appended entry is relative, so it resolves against the process working directory.
        System.setProperty(
            "java.library.path",
            System.getProperty("java.library.path") + SystemPathSeparator + "../composeApp/build/compose/tmp/prepareAppResources"
        )
        ModelBridge.initialize(arrayOf("--defaultLogLevel", defaultLogLevel, "--logToFile", "false"))
        if (verbose) println("Model bridge initialized.")
        ModelBridge.configure(aipVariant = aipVariant)
        if (verbose) println("Model bridge configured.")
        ModelBridge.start()
        if (verbose) println("Model bridge started.")
    }

    protected val log: Logger = logging()

    val masterModel: MasterModel by inject()
    val htmlScraperFactory by inject<HTMLScraperFactory>()
    val aipModel: AIPModel by inject()

    init {
        // A mismatch throws IllegalArgumentException before any model initialization.
        require(aipVariant == masterModel.aipVariant) {
            "Wrong AIP variant for test: ${masterModel.aipVariant}"
        }
        if (verbose) println("Start initializing AIP.")
        aipModel.initialize(false)
        waitForDatabase()
        if (verbose) println("AIP model initialized.")
    }

    /**
     * Blocks until the AIP model has finished updating its database.
     */
    fun waitForDatabase() {
        // runBlocking blocks the calling thread while the loop polls the state every 500 ms. For
        // example, an update lasting 1.2 s returns after three delays.
        runBlocking {
            with(aipModel) {
                while (aipModelState.value.isUpdatingDatabase) {
                    if (verbose) println("Wait until the database is ready.")
                    delay(500L)
                }
            }
        }
    }
}
