/*
 * Each test copies the server data into its temp directory, may edit pages or metadata there, then
 * calls program(), which starts the models, composes MainView and stops Koin on exit. Calling
 * program twice in one test is a restart on the same root directory, so files written by the first
 * start are found by the second. Helpers follow each UI action with idle(), which waits for
 * AIPModel's isUpdatingDatabase to clear and then for Compose, so assertions read model state
 * after the work a click started.
 */
package de.zalrarix.aipbrowserde.gui

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import de.zalrarix.aipbrowserde.StandInEnvironment
import de.zalrarix.aipbrowserde.showTermsOfUseAgain
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import unnamed.MainView
import unnamed.ModelBridgeImpl
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The Browser screen's jobs from the program's start: ModelBridgeImpl initialized with the program's arguments and
 * configured, the window content MainView (App, ScreenDispatcher, BrowserScreen) composed, against the stand-in
 * server on a copy of stubs/server-data that a test may change. Root directory <dir>/root, user.home <dir>.
 */
@OptIn(ExperimentalTestApi::class)
class BrowserJobsTest {
    @TempDir
    lateinit var dir: File

    private lateinit var data: File
    private lateinit var environment: StandInEnvironment
    /**
     * These getters are read on every access, so after a second program start they refer to its
     * new Koin instance and its files.
     */
    private val server get() = environment.server
    /**
     * The VFR data directory under the root given by --altRootDir, where the database and the
     * metadata files are written.
     */
    private val vfr get() = File(dir, "root/aip-vfr")
    /**
     * Looked up through Koin's GlobalContext on each access, so it is only usable inside program,
     * between initialize and stopKoin.
     */
    private val aipModel get() = GlobalContext.get().get<AIPModel>()
    private val state get() = aipModel.aipModelState.value
    /**
     * Set by MainView's title callback, so it always holds the latest window title.
     */
    private var title = ""

    @BeforeEach
    fun setUp() {
        // Each test gets its own copy, so edits such as the AppData file or page HTML never touch
        // stubs/server-data.
        data = File(dir, "data").also { File("stubs/server-data").copyRecursively(it) }
        // The NfL and map tile URLs point at the local server as well; only the update and
        // satellite tile URLs keep their defaults.
        environment = StandInEnvironment(dir, "aipUrl", "openDataUrl", "appUrl", "nflUrl", "mapTilesUrl", data = data)
    }

    @AfterEach
    fun tearDown() = environment.close()

    /**
     * One start of the program in GUI mode, as Main does it: arguments, Koin modules, root dir, models configured,
     * then the window content. The terms of use are asked for at each start of the program; their flag is
     * process-wide, so it is set back as a new process would have it.
     */
    private fun program(vararg args: String, block: ComposeUiTest.() -> Unit) {
        // Reset before initialize so the first composition shows the terms again, as a fresh
        // process would.
        showTermsOfUseAgain()
        ModelBridgeImpl().apply {
            // Test arguments come after the fixed ones, e.g. "--supportExpertFunctions", "true".
            initialize(arrayOf("--altRootDir", File(dir, "root").path, "--logToFile", "false", "--defaultLogLevel", "Warn", *args))
            configure()
        }
        try {
            // Effects dispatched, as the window's dispatcher does: run at once (the test default), the tree's scroll to
            // the selection would measure inside the composer's apply step, which Compose refuses.
            runComposeUiTest(effectContext = StandardTestDispatcher()) {
                // MainView reports each window title through this callback.
                setContent { MainView { title = it } }
                block()
            }
        } finally {
            stopKoin()
            // Reset in finally as well, so the next start in this test or in another test in the
            // same JVM shows the terms even after block failed.
            showTermsOfUseAgain()
        }
    }

    /**
     * 20 s leaves room for model work such as the first download and database build.
     */
    private fun ComposeUiTest.until(condition: () -> Boolean) = waitUntil(timeoutMillis = 20_000) { condition() }

    /**
     * Matches on a substring, so part of a message is enough, e.g. "reduced resolution".
     */
    private fun ComposeUiTest.exists(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the model to finish its work, then for the screen. */
    private fun ComposeUiTest.idle() {
        // Gives a click's work time to set isUpdatingDatabase, so the poll below does not pass on
        // the state from before that work began.
        Thread.sleep(100)
        until { !state.isUpdatingDatabase }
        waitForIdle()
    }

    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        idle()
    }

    private fun ComposeUiTest.clickIcon(description: String) {
        onNodeWithContentDescription(description).performClick()
        idle()
    }

    /** Accepts the terms of use and waits for the initialization; the stand-in notification, if shown, is closed. */
    private fun ComposeUiTest.acceptTerms() {
        until { exists("Accept terms of use") }
        click("Accept terms of use")
        // Initialization is done once a root reference exists and no database update is running.
        until { state.rootReference != null && !state.isUpdatingDatabase }
        waitForIdle()
        // The notification only appears on a first start with this root; a second start shows
        // none.
        if (exists("Stand-in notification")) click("OK")
    }

    private fun ComposeUiTest.search(text: String) {
        // Cleared first so the new text replaces the old rather than adding to it. onNode requires
        // exactly one node with a set-text action.
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput(text)
        idle()
    }

    /** The rows of the suggestion popup below the search field. */
    private fun ComposeUiTest.suggestions(): List<String> = onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction())
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    /** Pixels of the page view below its toolbar, away from tooltips. */
    private fun ComposeUiTest.pagePixels(): IntArray = onAllNodes(isRoot()).onFirst().captureToImage().toPixelMap().let { map ->
        IntArray(500 * 400) { i -> map[480 + i % 500, 250 + i / 500].hashCode() }
    }

    @Test
    fun `accepting the terms of use downloads the metadata, builds the database, checks the effective date and shows the notice`() = program {
        until { exists("Accept terms of use") }
        // Nothing is downloaded or built until the terms are accepted.
        assertFalse(File(vfr, "aip-de-vfr.db").exists())
        click("Accept terms of use")
        until { exists("Stand-in notification") }
        // Each expected file name is the "aip-de-vfr-" prefix plus one of these suffixes in the
        // VFR directory.
        listOf("core-model-metadata.json", "aux-model-metadata.json", "config.json")
            .forEach { assertTrue(File(vfr, "aip-de-vfr-$it").isFile, it) }
        assertTrue(File(vfr, "aip-de-vfr.db").length() > 0)
        assertEquals("2026-12-03", state.currentEffectiveIsoDate)
        assertEquals(emptyList(), state.messages.toList())
        click("OK")
        assertFalse(exists("Stand-in notification"))
        onNodeWithText("Contents").assertExists()
    }

    @Test
    fun `a minimum version above the release shows the update-needed popup with its link, and no tree`() {
        // The app data now hold only a minimum version above the running release, so the
        // update-needed popup appears instead of the terms.
        File(data, "products/AIPBrowserDE/AIPBrowserDE-AppData.json").writeText("""{"minSoftwareVersion":{"version":"1.4.0","build":"b01"}}""")
        program {
            until { exists("You still use version 1.3.13_b01 but you should use version 1.4.0_b01 or higher.") }
            assertTrue(exists("https://software-vendor.example/products/AIPBrowserDE/help/AIPBrowserDE.html#_installation"))
            onNodeWithText("OK").performClick()
            waitForIdle()
            onNodeWithText("Software update needed!").assertExists()
            assertFalse(exists("Accept terms of use"))
            assertFalse(exists("Contents"))
        }
    }

    @Test
    fun `a second start reuses the metadata files, the database, the stored page image and the shown notice`() {
        var image: ByteArray? = null
        program {
            acceptTerms()
            search("GEN 1")
            // assertNotNull returns its argument, so the first start's page image is kept for
            // comparison after the restart.
            image = assertNotNull(state.selection.pageImage)
        }
        val metadata = File(vfr, "aip-de-vfr-core-model-metadata.json").lastModified()
        // From now on the server refuses requests under /BasicVFR/print, so the second start can
        // show the page only from its stored image.
        server.forbiddenPrefixes += "/BasicVFR/print"
        program {
            until { exists("Accept terms of use") }
            click("Accept terms of use")
            until { state.rootReference != null }
            idle()
            assertFalse(exists("Stand-in notification"))
            search("GEN 1")
            assertContentEquals(image, state.selection.pageImage)
            assertEquals(emptyList(), state.messages.toList())
        }
        // An unchanged modification time shows the metadata file was not downloaded again.
        assertEquals(metadata, File(vfr, "aip-de-vfr-core-model-metadata.json").lastModified())
    }

    @Test
    fun `opening folders in the tree resolves them with thumbnails, opening pages loads PNG and PDF images and shows them`() = program {
        acceptTerms()
        click("Contents")
        click("GEN General Information")
        onNodeWithText("GEN 2 Tables and codes").assertExists()
        // Opening the folder stored a thumbnail for each of its children, here the second page.
        assertNotNull(aipModel.getThumbnailImage("VP00002"))
        // pagePixels samples a 500×400 block starting at (480, 250) of the first root's capture,
        // row by row: index i maps to x = 480 + i % 500 and y = 250 + i / 500, so i = 1000 is
        // (480, 252). Colors are reduced to hashCode, so only equality between captures matters.
        // This capture is the view with no page shown.
        val empty = pagePixels()
        click("GEN 1 National regulations")
        assertEquals("GEN 1 National regulations", state.selection.reference?.title_en)
        // A PNG file starts with a byte followed by "PNG", hence bytes 1 to 3. The PDF check below
        // reads bytes 0 to 3 for "%PDF".
        assertEquals("PNG", state.selection.pageImage!!.copyOfRange(1, 4).decodeToString())
        assertEquals("VFR - Effective: 2026-12-03", title)
        val png = pagePixels()
        assertFalse(empty.contentEquals(png))
        click("AD Aerodromes")
        click("B")
        click("Bonn-Hangelar EDKB")
        click("Aerodrome chart")
        assertEquals("%PDF", state.selection.pageImage!!.copyOfRange(0, 4).decodeToString())
        // The PDF may be drawn after idle returns, so the capture is polled until it differs from
        // both earlier ones.
        until { pagePixels().let { !it.contentEquals(empty) && !it.contentEquals(png) } }
        assertEquals(emptyList(), state.messages.toList())
    }

    @Test
    fun `a page changed on the site is loaded again and its old image kept as the deprecated one`() {
        var old: ByteArray? = null
        program {
            acceptTerms()
            search("GEN 1")
            old = state.selection.pageImage
        }
        val core = File(data, "OpenData/AIPBrowserDE/V2/VFR/aip-de-vfr-core-model-metadata.json")
        // The page's modification date is moved later in the core metadata and on its page HTML,
        // and the metadata file's time is set a minute ahead. The second start must then treat the
        // page as changed and load it again.
        core.writeText(core.readText().replaceFirst("\"modifIsoDate\": \"2026-10-29\"", "\"modifIsoDate\": \"2026-11-30\""))
        core.setLastModified(System.currentTimeMillis() + 60_000)
        File(data, "BasicVFR/2026-12-03/pages/P00001.html").let { it.writeText(it.readText().replace("29 OCT 2026", "30 NOV 2026")) }
        // The print page is replaced by another page's, so the reloaded image differs from the one
        // kept from the first start.
        File(data, "BasicVFR/print/P00002.html").copyTo(File(data, "BasicVFR/print/P00001.html"), overwrite = true)
        program {
            acceptTerms()
            search("GEN 1")
            until { exists("Page 'GEN 1 National regulations' was recently updated.") }
            onNodeWithContentDescription("Deprecated page available.").assertExists()
            assertContentEquals(old, state.selection.deprecatedPageImage)
            assertFalse(old.contentEquals(state.selection.pageImage))
        }
    }

    @Test
    fun `headline search offers suggestions, only aerodrome pages on the toggle, nothing for an empty or unknown text`() = program {
        acceptTerms()
        search("chart")
        // Suggestions keep the model's order, and duplicate titles stay, one row per matching
        // page.
        assertEquals(listOf("ENR 6 Airspace chart", "Aerodrome chart", "Visual approach chart", "Taxi chart", "Aerodrome chart"), suggestions())
        onNodeWithContentDescription("Search only for aerodrome pages.").performClick()
        search("chart")
        // With the aerodrome toggle on, the ENR entry drops out and the aerodrome pages keep their
        // order.
        assertEquals(listOf("Aerodrome chart", "Visual approach chart", "Taxi chart", "Aerodrome chart"), suggestions())
        click("Taxi chart")
        assertEquals("VP00008", state.selection.reference?.childId)
        // A text with no match offers nothing, and neither does an empty one. Neither changes the
        // selection made by the click above.
        search("Flugplatzkarte")
        assertEquals(emptyList(), suggestions())
        search("")
        assertEquals(emptyList(), suggestions())
        assertEquals("VP00008", state.selection.reference?.childId)
    }

    @Test
    fun `the outdated geo-reference filter lists only the chart changed since its geo reference`() {
        File(data, "OpenData/AIPBrowserDE/V2/VFR/aip-de-vfr-aux-model-metadata.json").let {
            // The geo-info's modification date is moved earlier than the page's, so that chart's
            // geo reference counts as outdated.
            it.writeText(it.readText().replace("\"modifIsoDate\": \"2026-10-29\"", "\"modifIsoDate\": \"2026-01-01\""))
        }
        // Expert functions come from the argument, but the filter icon also needs developer mode,
        // which is set on the model directly below.
        program("--supportExpertFunctions", "true") {
            acceptTerms()
            until { exists("One or more page geo-infos are outdated!") }
            click("OK")
            // Without developer mode the view model's showFilterOption is false, so the icon is
            // absent.
            onNodeWithContentDescription("Show only pages with outdated georeference.").assertDoesNotExist()
            clickIcon("Go to settings screen.")
            aipModel.setDeveloperMode(true)
            clickIcon("Go to browser screen.")
            clickIcon("Show only pages with outdated georeference.")
            onNodeWithText("Aerodrome chart").assertExists()
            // With the filter on, the tree lists only the outdated chart, not the Contents folder.
            assertFalse(exists("Contents"))
        }
    }

    @Test
    fun `the chevrons and the arrow keys move to the previous and next page across folders`() = program {
        acceptTerms()
        search("GEN 1")
        clickIcon("Go to next page.")
        assertEquals("VP00002", state.selection.reference?.childId)
        // The down key moves past the last page of a folder into the next folder, which opens so
        // ENR 1 becomes visible.
        onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        idle()
        assertEquals("VP00003", state.selection.reference?.childId)
        onNodeWithText("ENR 1 General rules").assertExists()
        clickIcon("Go to previous page.")
        assertEquals("VP00002", state.selection.reference?.childId)
        onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        idle()
        assertEquals("VP00001", state.selection.reference?.childId)
    }

    @Test
    fun `zoom changes the page view, fit restores it, and a rotation is stored over a restart`() {
        program {
            acceptTerms()
            search("GEN 1")
            // The fitted view serves as the baseline that zoom must change and reset must restore
            // exactly.
            val fitted = pagePixels()
            clickIcon("Zoom in on page.")
            assertFalse(fitted.contentEquals(pagePixels()))
            clickIcon("Reset page size and position.")
            assertContentEquals(fitted, pagePixels())
            clickIcon("Rotate page 90˚ clockwise.")
            // The rotation lands in the page's rotationOffset, which the second start reads back
            // from the database.
            assertEquals(90L, state.selection.page?.rotationOffset)
            assertFalse(fitted.contentEquals(pagePixels()))
        }
        program {
            acceptTerms()
            search("GEN 1")
            assertEquals(90L, state.selection.page?.rotationOffset)
        }
    }

    @Test
    fun `a page image the site refuses is shown from the thumbnail, the errors pop up and OK clears them`() {
        // The empty file named with the ".403" suffix beside P00003's print page makes the site
        // refuse that page.
        File(data, "BasicVFR/print/P00003.html.403").createNewFile()
        program {
            acceptTerms()
            search("ENR 1")
            assertEquals("VP00003", state.selection.reference?.childId)
            // With the page image refused, the selection carries the thumbnail's bytes instead.
            assertContentEquals(aipModel.getThumbnailImage("VP00003"), state.selection.pageImage)
            until { exists("Using image with reduced resolution for 'ENR 1 General rules'") }
            // Every remaining message is an error or a warning; OK below clears them all.
            assertTrue(state.messages.all { it.type == AIPModelMessageType.ERROR || it.type == AIPModelMessageType.WARNING })
            click("OK")
            assertEquals(emptyList(), state.messages.toList())
            assertFalse(exists("reduced resolution"))
        }
    }

    @Test
    fun `a site answering 403 at the start and while browsing tells that the address was blocked`() = program {
        // Set before the terms are accepted, so the start's first requests to the site already get
        // 403.
        server.forbiddenPrefixes += "/BasicVFR"
        acceptTerms()
        until { exists("Your current IP address was blocked by the DFS server.") }
        click("OK")
        assertFalse(exists("Your current IP address was blocked"))
        click("Contents")
        until { exists("Your current IP address was blocked by the DFS server.") }
        // Browsing hits the same block, and the failed folder selection is reported with the
        // folder's title.
        assertTrue(exists("Could not select folder 'Contents'."))
    }

    @Test
    fun `a newer AIP on the site is reported after the initialization`() {
        // The site's cover page now names a later effective date than the AIP that was downloaded,
        // so the model reports a newer version once initialization is done.
        File(data, "BasicVFR/2026-12-03/pages/C00001.html").let { it.writeText(it.readText().replace("03 DEC 2026", "31 DEC 2026")) }
        program {
            acceptTerms()
            until { exists("A newer version of the AIP is available.") }
            assertTrue(exists("2026-12-31"))
        }
    }
}
