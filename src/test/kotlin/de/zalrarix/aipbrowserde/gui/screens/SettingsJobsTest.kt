/*
 * Drives the Settings screen through Compose UI tests on a Skiko surface and checks the effects in
 * the AIP model's state, in the key-value store and in files under the JUnit temp directory. setUp
 * gives each test a fresh StandInEnvironment, store and Koin context. start() builds the models
 * and registers them in Koin; calling it again inside a test rebuilds them on the same root and
 * store, so a test can assert what survives a restart. Screen actions run inside screen(), and
 * until() polls the model state for the background work that clicks start. Controls are found by
 * label text, by content description, or for radio buttons by their position relative to a label.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runSkikoComposeUiTest
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.StandInEnvironment
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerServiceImpl
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.KsoupHTMLScraperFactory
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import de.zalrarix.aipbrowserde.model.maps.MapModelImpl
import de.zalrarix.aipbrowserde.systemModule
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import de.zalrarix.mpcore.boot.injection.Injector
import de.zalrarix.mpcore.maps.model.MapTileSourceManager
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock

/**
 * One test per job of the Settings screen, on the program's models as the
 * program starts them (IFR and expert functions on), the AIP site and OpenData pointed at the stand-in server.
 * Private storage: <dir>/root (the VFR model in root/aip-vfr), export directory <dir>/export.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and every path the tests use
     * (prefs, root, export, maps, picked) is resolved under it.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Created in setUp and closed in tearDown; a test can change how its server answers, as the
     * 403 test does through forbiddenPrefixes.
     */
    private lateinit var environment: StandInEnvironment
    /**
     * One scope is shared by every model started in a test, including those rebuilt by a restart.
     * SupervisorJob keeps one failing child from cancelling the others, and tearDown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Kept across restarts, so settings written through the screen are read back by the rebuilt
     * models; tests also assert on its raw keys.
     */
    private lateinit var keyValueStore: KeyValueStore
    /**
     * Replaced by each start(), which disposes the previous instance first.
     */
    private lateinit var aipModel: AIPModelImpl
    private lateinit var masterModel: MasterModel
    /**
     * VFR storage directory that holds the aux metadata file, which several tests edit, copy or
     * delete.
     */
    private val vfr get() = File(dir, "root/aip-vfr")
    /**
     * Read anew on every access, so conditions polled by until() see the latest state value.
     */
    private val state get() = aipModel.aipModelState.value

    /**
     * Order matters: Koin is started with the store bound, StorageService is fetched from that
     * context and given the root path, and only then does start() resolve MasterModel's dependency
     * from the same context.
     */
    @BeforeEach
    fun setUp() {
        environment = StandInEnvironment(dir, "aipUrl", "openDataUrl")
        // File-backed store under prefs, so values written on the screen are still there for the
        // in-test restarts.
        keyValueStore = KeyValueStoreImpl.instance(File(dir, "prefs").path)
        // The store is bound as a Koin single, so anything that resolves KeyValueStore gets this
        // same instance.
        startKoin { modules(systemModule, module { single<KeyValueStore> { keyValueStore } }) }
        (GlobalContext.get().get<StorageService>() as StorageServiceImpl).init(File(dir, "root").path)
        start()
    }

    @AfterEach
    fun tearDown() {
        // The shared scope is cancelled first, which stops the models' coroutines before Koin and
        // the server go away.
        scope.cancel()
        stopKoin()
        environment.close()
    }

    /** The program's start (again): the models configured on the same root and store, the AIP model initialized. */
    private fun start() {
        // On a restart the previous model is disposed; on the first call the lateinit field is
        // unset and nothing is disposed.
        if (::aipModel.isInitialized) aipModel.dispose()
        // A new model on every start, so nothing held in memory carries over, and assertions after
        // a restart see only what was persisted.
        aipModel = AIPModelImpl(ExternalizerServiceImpl(), KsoupHTMLScraperFactory(), DatabaseDriverFactoryImpl())
        masterModel = MasterModel(GlobalContext.get().get(), aipModel)
        // IFR and expert-function support are switched on, so the screen offers the IFR choice and
        // the expert section; the trailing callback is left empty.
        masterModel.configure("export", scope, supportIFR = true, supportExpertFunctions = true) {}
        // sendToBackground is false, and the assertions that follow start() read the state at once
        // without until().
        aipModel.initialize(sendToBackground = false)
        // Messages from initialization are cleared, so hasMessage and the error checks see only
        // those produced by the test's own actions.
        aipModel.clearMessages()
        // AppModel is rebuilt on the same store, so the primary-device setting can be read back
        // after a restart.
        val appModel = AppModel(keyValueStore).apply { configure(scope) }
        // These bindings are loaded again on every start, so the screen and the tests'
        // GlobalContext lookups resolve the instances of the latest start.
        GlobalContext.get().loadModules(listOf(module {
            single<AIPModel> { aipModel }
            single { appModel }
            single { masterModel }
        }))
    }

    private fun until(condition: () -> Boolean) {
        // Polls the condition every 20 ms on the test thread for up to 20 seconds. On timeout
        // check throws, and its message carries the model's current messages, so a failure shows
        // what the model reported.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; messages: ${state.messages}" }
            Thread.sleep(20)
        }
    }

    /**
     * Composes SettingsScreen with an empty callback on a 1400 by 3000 canvas, runs block, then
     * waits for idle so the last click's state changes are applied before the caller asserts.
     */
    private fun screen(block: ComposeUiTest.() -> Unit) = runSkikoComposeUiTest(Size(1400f, 3000f)) {
        setContent { SettingsScreen {} }
        block()
        waitForIdle()
    }

    /** The radio button drawn in the label's row right of it, or else the first one below the label. */
    private fun ComposeUiTest.clickRadio(label: String, below: Boolean = false) {
        val l = onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        // The label's bounds select among all radio buttons. In row mode a candidate's vertical
        // centre must lie in the label's top..bottom and its left edge at or past the label's
        // right, and the leftmost one wins. In below mode the topmost one whose top is at or under
        // the label's bottom wins. Example: for a label spanning y 100..120 that ends at x 300, a
        // radio at y 110, x 320 beats one at x 500. minBy throws if nothing matches.
        val r = onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).fetchSemanticsNodes()
            .filter { if (below) it.boundsInRoot.top >= l.bottom else it.boundsInRoot.center.y in l.top..l.bottom && it.boundsInRoot.left >= l.right }
            .minBy { if (below) it.boundsInRoot.top else it.boundsInRoot.left }
        // The fetched node is clicked through a matcher on its semantics id.
        onNode(SemanticsMatcher("radio of $label") { it.id == r.id }).performClick()
        waitForIdle()
    }

    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        waitForIdle()
    }

    /**
     * The type must match exactly and the text only as a substring; the check reads the current
     * state, so it can serve as an until() condition.
     */
    private fun hasMessage(type: AIPModelMessageType, text: String) = state.messages.any { it.type == type && text in it.text }

    @Test
    fun `IFR chosen on the screen re-initializes the model on the IFR database, also after a restart`() {
        screen { clickRadio("IFR") }
        // The click only starts the switch. The wait needs the variant, the end of the database
        // update and a root reference together before the assertions run.
        until { state.aipVariant == AIPVariant.IFR && !state.isUpdatingDatabase && state.rootReference != null }
        assertEquals("IC00001", state.rootReference?.childId)
        assertTrue(File(dir, "root/aip-ifr/aip-de-ifr.db").isFile)
        // The choice is persisted as the enum name under the aipVariant key.
        assertEquals("IFR", keyValueStore.getString("aipVariant", ""))
        // The rebuilt model must come back on the IFR variant with the same root child, read from
        // the store and the IFR database alone.
        start()
        assertEquals(AIPVariant.IFR, state.aipVariant)
        assertEquals("IC00001", state.rootReference?.childId)
    }

    @Test
    fun `pre-transformed images on, VFRNav off, touch input and German on the screen hold after a restart`() {
        screen {
            clickRadio("Pre-transform images")
            clickRadio("VFRNav")
            clickRadio("Touch")
            clickRadio("Deutsch")
        }
        // The store alone carries these four choices into the rebuilt models: the device choice
        // lives in AppModel and the other three in the AIP model state.
        start()
        assertTrue(state.geoRefPreTransformImages)
        assertFalse(state.geoRefVfrNav)
        assertEquals(AIPLang.DE, state.language)
        assertEquals(PrimaryDevice.TOUCH, GlobalContext.get().get<AppModel>().appModelState.value.primaryDevice)
    }

    @Test
    fun `deleted geo references stay deleted at a restart with automatic import off`() {
        // Precondition: the initial VFR data hold exactly one geo reference.
        assertEquals(listOf("VP00005"), aipModel.allAIPPageGeoReferences.map { it.info.permPageId })
        screen {
            // Automatic import is switched off before the deletion, which is the condition the
            // test name sets for the deletion to survive the restart.
            clickRadio("Automatic import")
            click("Delete geo references")
        }
        // The deletion finishes in the background, so the wait comes before the restart.
        until { aipModel.allAIPPageGeoReferences.isEmpty() }
        start()
        assertFalse(state.geoRefAutomaticImport)
        assertTrue(aipModel.allAIPPageGeoReferences.isEmpty())
    }

    @Test
    fun `with overwrite off the automatic import at a restart keeps the geo references its file lacks`() {
        screen { clickRadio("Overwrite") }
        val auxFile = File(vfr, "aip-de-vfr-aux-model-metadata.json")
        // The aux file now names VP00009 where it named VP00005. With overwrite off, the import at
        // the next start adds VP00009 and keeps VP00005, so the sorted list holds both.
        auxFile.writeText(auxFile.readText().replace("VP00005", "VP00009"))
        start()
        assertEquals(listOf("VP00005", "VP00009"), aipModel.allAIPPageGeoReferences.map { it.info.permPageId }.sorted())
    }

    @Test
    fun `metadata exported on the screen is found by the import after the geo references were deleted`() {
        val auxFile = File(vfr, "aip-de-vfr-aux-model-metadata.json")
        // The file is deleted first, so its content afterwards can only come from the export.
        auxFile.delete()
        screen {
            click("Export metadata...")
            assertTrue("VP00005" in auxFile.readText())
            click("Delete geo references")
            // The waits run inside screen, so the composition stays alive while the deletion and
            // the import finish.
            until { aipModel.allAIPPageGeoReferences.isEmpty() }
            click("Import metadata...")
            until { aipModel.allAIPPageGeoReferences.isNotEmpty() }
        }
        assertEquals(listOf("VP00005"), aipModel.allAIPPageGeoReferences.map { it.info.permPageId })
        // The INFO message reporting one imported reference is awaited with until rather than
        // asserted directly.
        until { hasMessage(AIPModelMessageType.INFO, "imported: 1") }
    }

    @Test
    fun `the import reads the metadata file in a newly picked export directory`() {
        val picked = File(dir, "picked").apply { mkdir() }
        // The copy names VP00009, so finding VP00009 after the import shows the file was read from
        // the picked directory and not from the VFR directory.
        File(vfr, "aip-de-vfr-aux-model-metadata.json").copyTo(File(picked, "aip-de-vfr-aux-model-metadata.json")).let {
            it.writeText(it.readText().replace("VP00005", "VP00009"))
        }
        // The directory is set on the model directly, not through the screen.
        aipModel.setUserDefinedExportDir(picked.path)
        screen { click("Import metadata...") }
        until { aipModel.allAIPPageGeoReferences.size == 1 && hasMessage(AIPModelMessageType.INFO, "imported: 1") }
        assertEquals(listOf("VP00009"), aipModel.allAIPPageGeoReferences.map { it.info.permPageId })
    }

    @Test
    fun `an import with no metadata file reports it`() {
        // Without the aux file, the import must end with an ERROR message.
        File(vfr, "aip-de-vfr-aux-model-metadata.json").delete()
        screen { click("Import metadata...") }
        until { hasMessage(AIPModelMessageType.ERROR, "Import file does not exist") }
    }

    @Test
    fun `chart pages modified within 84 days are exported as CSV into the export directory`() {
        screen {
            clickRadio("Chart pages")
            clickRadio("84 days")
            click("Export")
        }
        until { !state.isUpdatingDatabase }
        // The file name carries the date 84 days before today in UTC; a run on day D looks for
        // ...-modified-since-(D minus 84 days).csv. Only one data row is expected after the
        // header, with its fields separated by |.
        val since = Clock.System.todayIn(TimeZone.UTC).minus(DatePeriod(days = 84))
        val csv = File(dir, "export/aip-de-vfr-chart-pages-modified-since-$since.csv")
        assertEquals(listOf("AD EDKA 1-1|2026-10-29|true|true"), csv.readLines().drop(1))
    }

    @Test
    fun `a picked export directory holds after a restart and is cleared on the screen`() {
        val picked = File(dir, "picked").apply { mkdir() }
        // Set before the restart; it must still be the export directory afterwards, so the model
        // persists it.
        aipModel.setUserDefinedExportDir(picked.path)
        start()
        assertEquals(picked.path, aipModel.exportDir.toString())
        screen {
            onNodeWithText(picked.path).assertExists()
            // Clearing on the screen falls back to export under the temp dir and removes the
            // userDefinedExportDir key from the store.
            onNodeWithContentDescription("Clear").performClick()
        }
        assertEquals(File(dir, "export").path, aipModel.exportDir.toString())
        assertNull(keyValueStore.getStringOrNull("userDefinedExportDir"))
    }

    @Test
    fun `a MapBox token entered on the screen is used by the map model at the next start`() {
        // onNode needs exactly one node with a set-text action, so the screen must show a single
        // editable field. The token is in the store as soon as the text is entered.
        screen { onNode(hasSetTextAction()).performTextInput("tok123") }
        assertEquals("tok123", keyValueStore.getString("MapBoxAccessToken", ""))
        val maps = File(dir, "maps").apply { mkdir() }
        // The dollar sign is escaped inside the raw string, so the file holds a literal template
        // variable for the map model to fill in from the store.
        File(maps, "map_configurations.json").writeText(
            """{"mapTileSources":[{"id":"MB-Streets","urlTemplate":"https://tiles.example/{z}/{x}/{y}?access_token=${'$'}{MapBoxAccessToken}","attribution":"x"}]}"""
        )
        val mapModel = MapModelImpl().apply { configure(maps.path, scope) }
        assertTrue(mapModel.isActive)
        // The source comes from the tile source manager of the injector's root context, and its
        // URL template must end with the stored token.
        val source = MapTileSourceManager.get(Injector.get().rootContext()).getMapTileSource("MB-Streets")
        assertTrue(source.urlTemplate.endsWith("access_token=tok123"))
    }

    @Test
    fun `developer mode shows the expert functions and is not kept over a restart`() {
        screen {
            onNodeWithText("Import page metadata").assertDoesNotExist()
            // The expert toggle sits under its long label, hence below = true. Expert items then
            // appear with both English and German labels.
            clickRadio("Show/hide expert functions. Normally you should never need them.", below = true)
            onNodeWithText("Import page metadata").assertExists()
            onNodeWithText("Export server model").assertExists()
            onNodeWithText("Seitenbezogene Metadaten exportieren").assertExists()
        }
        start()
        // Developer mode is not persisted, so the restart turns it off.
        assertFalse(state.developerMode)
    }

    @Test
    fun `export of all page-related metadata writes the core, aux and geo-info update files`() {
        // Core, aux and geo-info-update file names all carry the aip-de-vfr- prefix in the VFR
        // directory; they are deleted first, so finding them afterwards proves the export wrote
        // them.
        val files = listOf("core-model-metadata.json", "aux-model-metadata.json", "geo-info-updates-required.csv")
            .map { File(vfr, "aip-de-vfr-$it") }
        files.forEach { it.delete() }
        // Set on the model directly, so the expert buttons show without clicking the toggle.
        aipModel.setDeveloperMode(true)
        screen { click("Seitenbezogene Metadaten exportieren") }
        files.forEach { assertTrue(it.isFile, it.name) }
        // files[0] is the core metadata file.
        assertTrue("VP00010" in files[0].readText())
    }

    @Test
    fun `reset of the core model from the origin rebuilds it and exports the diff`() {
        aipModel.setDeveloperMode(true)
        screen {
            click("Import page metadata")
            // The wait runs inside screen, so the composition stays alive until the reset
            // finishes.
            until { !state.isUpdatingDatabase }
        }
        // The previous core metadata is kept under old-version and a diff CSV is written beside
        // it. The rebuilt model must hold 13 non-folder references and no ERROR message.
        assertTrue(File(vfr, "old-version/aip-de-vfr-core-model-metadata.json").isFile)
        assertTrue(File(vfr, "aip-de-vfr-core-model-metadata-diff.csv").isFile)
        assertEquals(13, aipModel.allReferences.count { !it.isFolder })
        assertFalse(state.messages.any { it.type == AIPModelMessageType.ERROR }, state.messages.toString())
    }

    @Test
    fun `reset of the core model while the site answers 403 ends with an error`() {
        // Paths starting with /BasicVFR now answer 403, so the reset cannot fetch from there.
        environment.server.forbiddenPrefixes += "/BasicVFR"
        aipModel.setDeveloperMode(true)
        screen {
            click("Import page metadata")
            until { !state.isUpdatingDatabase }
        }
        assertTrue(hasMessage(AIPModelMessageType.ERROR, "Updating AIP table of contents failed"), state.messages.toString())
    }

    @Test
    fun `export of the server model writes the V1 and V2 files`() {
        // IFR data from the stubs directory, resolved against the working directory, are copied
        // into the IFR storage, so the export covers both variants.
        File("stubs/server-data/OpenData/AIPBrowserDE/V2/IFR").copyRecursively(File(dir, "root/aip-ifr"))
        // The output parent is created beforehand; the export writes into aipde-model beneath it.
        File(dir, "ServerExport").mkdir()
        aipModel.setDeveloperMode(true)
        screen { click("Export server model") }
        until { hasMessage(AIPModelMessageType.INFO, "successfully exported") }
        val out = File(dir, "ServerExport/aipde-model")
        assertTrue(File(out, "V1/VFR/aipde-core-model-metadata.json").isFile)
        assertTrue(File(out, "V2/VFR/aip-de-vfr-aux-model-metadata.json").isFile)
        // The first line of the IFR properties file must be its validFrom entry.
        assertEquals("validFrom=2026-12-03T00:00:00Z", File(out, "V2/IFR/aip-de-ifr-model-metadata.properties").readLines().first())
    }
}
