/*
 * Drives the Trip-Kit screen through the whole App, started by ModelBridgeImpl on a temp root, and
 * checks the kits written to AIPBrowserDE-Export under the temp dir. setUp initializes the bridge
 * and resets the global target screen and the terms flag. This lets tripKitScreen compose App anew
 * for each test, accept the terms and open the Trip-Kit screen before it runs the test's block.
 * Exports run in the background, and until waits up to 30 seconds, mostly for the zip file and for
 * the progress popup's Cancel button to vanish. File dialogs are answered by pickInFileDialog on
 * its own thread, started before the click that opens the dialog.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runSkikoComposeUiTest
import de.zalrarix.aipbrowserde.StandInEnvironment
import de.zalrarix.aipbrowserde.gui.App
import de.zalrarix.aipbrowserde.gui.ModelLifecycleControl
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.showTermsOfUseAgain
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin
import unnamed.ModelBridgeImpl
import java.awt.Button
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Window
import java.awt.event.ActionEvent
import java.io.File
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The jobs of the Trip-Kit screen, each from the program's own start (ModelBridgeImpl, App) against the stand-in
 * server: terms accepted on the browser screen, then the Trip-Kit screen. The export directory is
 * <user.home>/AIPBrowserDE-Export.
 */
@OptIn(ExperimentalTestApi::class)
class TripKitJobsTest {
    /**
     * Fresh per test; it holds the program's root and the export directory with the written kits.
     */
    @TempDir
    lateinit var dir: File

    private lateinit var environment: StandInEnvironment
    /**
     * One bridge per test instance: setUp initializes it, and tripKitScreen configures it once,
     * optionally for a variant.
     */
    private val bridge = ModelBridgeImpl()
    private val export get() = File(dir, "AIPBrowserDE-Export")

    @BeforeEach
    fun setUp() {
        environment = StandInEnvironment(dir, "aipUrl", "openDataUrl", "appUrl")
        // The root is moved into the temp directory and file logging is off, passed as
        // command-line style arguments.
        bridge.initialize(arrayOf("--altRootDir", File(dir, "root").path, "--logToFile", "false"))
        // A new start of the program (in a new JVM) opens on the browser screen and shows the terms again.
        targetScreen.value = ScreenSelector(Screen.BROWSER_SCREEN)
        showTermsOfUseAgain()
    }

    @AfterEach
    fun tearDown() {
        stopKoin()
        environment.close()
    }

    /**
     * The bridge is configured before setContent, because App starts and stops it through the
     * lifecycle control. The terms button is awaited and clicked, then the trip-kit rail item is
     * awaited until enabled and clicked, and block runs on that screen.
     */
    private fun tripKitScreen(variant: AIPVariant? = null, block: ComposeUiTest.() -> Unit) = runSkikoComposeUiTest(Size(1400f, 1600f)) {
        bridge.configure(variant)
        setContent {
            App(object : ModelLifecycleControl {
                override fun start() = bridge.start()
                override fun stop() = bridge.stop()
            })
        }
        until { shown("Accept terms of use") }
        click("Accept terms of use")
        until { onAllNodes(hasContentDescription("Go to trip-kit screen.") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Go to trip-kit screen.").performClick()
        waitForIdle()
        block()
    }

    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        waitForIdle()
    }

    /** The Export button of the quick trip-kit card (0) or of the AIP PDF card (1). */
    private fun ComposeUiTest.export(card: Int) {
        // Relies on the two Export buttons appearing in this order in the semantics tree; an index
        // with no matching button fails.
        onAllNodesWithText("Export")[card].performClick()
        waitForIdle()
    }

    /**
     * waitUntil with a 30-second limit; it throws on timeout.
     */
    private fun ComposeUiTest.until(condition: () -> Boolean) = waitUntil(timeoutMillis = 30_000) { condition() }

    /**
     * Substring match, so shown("OK") is also true for any visible text that contains OK.
     */
    private fun ComposeUiTest.shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The radio button right of the chapter's label. */
    private fun ComposeUiTest.clickChapter(chapter: String) {
        // Only horizontal position counts: the leftmost radio whose left edge is at or past the
        // label's right edge, in any row; minBy throws if there is none.
        val label = onNodeWithText(chapter).fetchSemanticsNode().boundsInRoot
        val radio = onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= label.right }.minBy { it.boundsInRoot.left }
        onNode(SemanticsMatcher("radio of $chapter") { it.id == radio.id }).performClick()
        waitForIdle()
    }

    /** Answers the file dialog that the screen opens: selects [file] in its list and presses its OK button. */
    private fun pickInFileDialog(file: File) = thread {
        // The plain AWT dialog (not GTK's), whose lists and buttons are AWT components.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true")
        // Flattens the component tree, with each component followed by its descendants.
        fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }
        val end = System.currentTimeMillis() + 10_000
        var dialog: FileDialog? = null
        // Polls every 50 ms for up to 10 seconds for a showing FileDialog that already has a
        // Button. If none appears, dialog stays null and the !! below throws on this thread, not
        // on the test thread.
        while (dialog?.all()?.any { it is Button } != true && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            dialog = Window.getWindows().filterIsInstance<FileDialog>().firstOrNull { it.isShowing }
        }
        // The directory is set on the AWT event thread in its own invokeAndWait, which finishes
        // before the next block searches the lists for the file name.
        EventQueue.invokeAndWait { dialog!!.directory = file.parent }
        EventQueue.invokeAndWait {
            // The file list is the AWT List that contains the name. Selecting it and calling the
            // OK button's listeners directly stands for a press without real input events.
            val files = dialog!!.all().filterIsInstance<java.awt.List>().first { file.name in it.items }
            files.select(files.items.indexOf(file.name))
            val ok = dialog.all().filterIsInstance<Button>().first()
            ok.actionListeners.forEach { it.actionPerformed(ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.actionCommand)) }
        }
    }

    /**
     * Entry names as stored in the zip, paths included; use closes the file.
     */
    private fun zipEntries(zip: File) = ZipFile(zip).use { it.entries().toList().map { entry -> entry.name } }

    @Test
    fun `the quick trip-kit for the default target writes the native layout and its zip`() = tripKitScreen {
        click("Mid-West")
        export(0)
        val kit = "AIP VFR Germany - Enroute Flight Navigation"
        // The zip must exist and the progress popup's Cancel must be gone before the contents are
        // checked.
        until { File(export, "$kit.zip").isFile && !shown("Cancel") }
        // The unpacked kit folder stays beside the zip.
        assertTrue(File(export, "$kit/charts/charts_toc.json").readText().contains("EDKA"))
        assertTrue(zipEntries(File(export, "$kit.zip")).containsAll(listOf("toc.json", "charts/charts_toc.json",
            "charts/covered_charts_area.geojson", "charts/EDKA_AD  1-1-geo.webp")))
    }

    @Test
    fun `the Trip-Kit screen of the IFR variant exports its quick trip-kit`() = tripKitScreen(AIPVariant.IFR) {
        click("Mid-West")
        export(0)
        val kit = "AIP IFR Germany - Enroute Flight Navigation"
        until { File(export, "$kit.zip").isFile && !shown("Cancel") }
        assertTrue(File(export, "$kit/charts/charts_toc.json").readText().contains("EDDF"))
    }

    @Test
    fun `the quick trip-kit for ForeFlight writes the content pack`() = tripKitScreen {
        click("Enroute Flight Navigation")
        click("ForeFlight")
        click("Mid-West")
        export(0)
        val kit = "AIP VFR Germany - ForeFlight"
        until { File(export, "$kit.zip").isFile && !shown("Cancel") }
        // In this layout every entry sits under a folder named like the kit.
        assertTrue(zipEntries(File(export, "$kit.zip")).containsAll(listOf("$kit/manifest.json",
            "$kit/byop/EDKA_Airport_Aachen-Merzbrueck.pdf", "$kit/byop/EDKA_Visual_AD  1-1-geo.pdf",
            "$kit/layers/Covered Charts Area.geojson", "$kit/layers/Covered Pages Area.geojson")))
    }

    @Test
    fun `a trip-kit configuration file picked on the screen is exported`() = tripKitScreen {
        val config = File(dir, "kit.json")
        // Version 1.0.3 is exported, while the 1.1.0 file in the next test is refused.
        config.writeText("""{"version":"1.0.3","name":"Picked Kit","description":"EDKA","type":"FFCP",
            "pages":{"references":["EDKA","GEN 1 National regulations"]}}""")
        // The picker thread starts first and polls until the click below opens the dialog.
        pickInFileDialog(config)
        click("Select trip-kit configuration file and export...")
        until { File(export, "Picked Kit.zip").isFile && !shown("Cancel") }
        // Aerodrome folders go to byop, other pages to navdata.
        assertTrue(zipEntries(File(export, "Picked Kit.zip")).containsAll(listOf("Picked Kit/manifest.json",
            "Picked Kit/byop/EDKA_Airport_Aachen-Merzbrueck.pdf", "Picked Kit/navdata/GEN 1 National regulations.pdf")))
    }

    @Test
    fun `a picked trip-kit configuration file of a newer version is refused`() = tripKitScreen {
        val config = File(dir, "kit.json")
        // Version 1.1.0 is refused as incompatible.
        config.writeText("""{"version":"1.1.0","name":"Picked Kit","description":"EDKA","pages":{"references":["EDKA"]}}""")
        pickInFileDialog(config)
        click("Select trip-kit configuration file and export...")
        // The progress popup ends without progress; its OK button shows the model's messages.
        until { shown("Trip-Kit export") && shown("OK") }
        click("OK")
        until { shown("Incompatible version of Trip-Kit config file") }
        // The refused file leaves no kit folder behind.
        assertFalse(File(export, "Picked Kit").exists())
    }

    @Test
    fun `the AIP as one PDF holds the chosen chapters`() = tripKitScreen {
        clickChapter("ENR")
        clickChapter("AD")
        export(1)
        // The PDF name carries the variant and a date.
        val pdf = File(export, "AIP-VFR-2026-12-03.pdf")
        // Completion is read from the popup's OK button, found through shown's substring match.
        until { shown("AIP document export") && shown("OK") }
        Loader.loadPDF(pdf).use { document ->
            fun titles(node: PDOutlineNode): List<String> = node.children().flatMap { listOf(it.title) + titles(it) }
            assertEquals(5, document.numberOfPages)
            // After ENR and AD were clicked, the outline lists GEN, AIC and SUP with their entries
            // but neither ENR nor AD.
            assertEquals(listOf("Cover", "Cover sheet", "Contents", "GEN General Information", "GEN 1 National regulations",
                "GEN 2 Tables and codes", "AIC Aeronautical Information Circulars", "AIC VFR 01/26 VFR flights in winter",
                "SUP Supplements", "SUP VFR 01/26 Restricted area"), titles(document.documentCatalog.documentOutline))
        }
    }

    @Test
    fun `cancelling an export in the progress popup removes the trip-kit and warns`() = tripKitScreen {
        click("Enroute Flight Navigation")
        click("FLY is FUN")
        click("Mid-West")
        click("South-East")
        export(0)
        // Cancel in the popup means the export is still running when it is clicked.
        until { shown("Trip-Kit export") && shown("Cancel") }
        click("Cancel")
        until { shown("The trip-kit export was cancelled.") }
        val kit = File(export, "AIP VFR Germany - FLY is FUN")
        // After the cancellation the kit folder may remain but holds no files, and no zip exists.
        assertEquals(emptyList(), kit.walk().filter { it.isFile }.toList())
        assertFalse(File(export, "${kit.name}.zip").exists())
        click("OK")
        // Dismissing with OK removes the warning.
        assertFalse(shown("The trip-kit export was cancelled."))
    }
}
