package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runSkikoComposeUiTest
import de.zalrarix.aipbrowserde.gui.guiModule
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.modelModule
import de.zalrarix.aipbrowserde.platformModule
import de.zalrarix.aipbrowserde.systemModule
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.server.StandInServer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The page view of the Browser screen with its own view model, on the models from the program's Koin modules, the
 * AIP model initialized against the stand-in server (its chart VP00005 "Aerodrome chart" of EDKA, 420 x 594 px, comes
 * geo-referenced at 1:25000 with two reference points). The window is 1400 x 900 px; the toolbar is 40 px high.
 */
@OptIn(ExperimentalTestApi::class)
class AIPPageJobsTest {
    @TempDir
    lateinit var dir: File

    private lateinit var server: StandInServer
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val userHome = System.getProperty("user.home")
    private lateinit var aipModel: AIPModel
    private val export get() = File(dir, "export")

    @BeforeEach
    fun setUp() {
        File("stubs/server-data").copyRecursively(File(dir, "server-data"))
        server = StandInServer.start(File(dir, "server-data"))
        System.setProperty("aipbrowserde.aipUrl", server.baseUrl)
        System.setProperty("aipbrowserde.openDataUrl", "${server.baseUrl}/OpenData/AIPBrowserDE/V2")
        System.setProperty("user.home", dir.path)
        start()
    }

    /** The models as the program starts them on the root folder `root`. */
    private fun start() {
        val koin = startKoin { modules(systemModule, modelModule, guiModule, platformModule) }.koin
        (koin.get<StorageService>() as StorageServiceImpl).init(File(dir, "root").path)
        val masterModel = koin.get<MasterModel>()
        masterModel.configure("export", scope, supportIFR = true, supportExpertFunctions = true, AIPVariant.VFR) {}
        aipModel = masterModel.aipModel
        aipModel.initialize(sendToBackground = false)
    }

    private fun restart() {
        aipModel.dispose()
        stopKoin()
        start()
    }

    @AfterEach
    fun tearDown() {
        scope.cancel()
        stopKoin()
        server.stop()
        listOf("aipbrowserde.aipUrl", "aipbrowserde.openDataUrl").forEach { System.clearProperty(it) }
        System.setProperty("user.home", userHome)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition(), "timed out")
    }

    private val selection get() = aipModel.aipModelState.value.selection

    private fun select(childId: String) {
        val reference = aipModel.getReferencesForChildId(childId).single()
        aipModel.select(reference)
        waitFor { selection.reference == reference && !aipModel.aipModelState.value.isUpdatingDatabase }
    }

    /** Shows the page view of the selected page with its geo-reference editor opened. */
    private fun ComposeUiTest.showEditor() {
        setContent { AIPPageView() }
        onNodeWithContentDescription("Open geo-editor...").performClick()
        waitForIdle()
    }

    /** The lock toggle, the editor's last toggle. */
    private fun ComposeUiTest.clickLock() = onAllNodes(isToggleable()).onLast().performScrollTo().performClick()

    /** The editor's n-th enabled input field: 0 inverse scale, 1..4 page, 5..8 crop (min x, min y, max x, max y). */
    private fun ComposeUiTest.field(n: Int) = onAllNodes(hasSetTextAction())[n]

    @Test
    fun `store selected page lists the stored files in an info message`() = runSkikoComposeUiTest(Size(1400f, 900f)) {
        select("VP00005")
        setContent { AIPPageView() }
        onNodeWithContentDescription("Store selected page(s) in the export directory.").performClick()
        waitFor { !aipModel.aipModelState.value.isUpdatingDatabase && export.list()?.size == 2 }
        val files = export.list()!!.toSet()
        assertTrue("EDKA_Aerodrome chart.png" in files, "$files")
        val info = aipModel.aipModelState.value.messages.filter { it.type == AIPModelMessageType.INFO }
        assertEquals(files, info.map { it.text.substringBefore("</i>").substringAfterLast("/") }.toSet())
    }

    @Test
    fun `geo-reference editor guesses, takes fields, shifts, drags on the page, locks and clears, kept after a restart`() {
        // The next start imports the server's geo infos again; with "Overwrite" off the page keeps its own.
        aipModel.setGeoRefOverwriteOnImport(false)
        select("VP00005")
        runSkikoComposeUiTest(Size(1400f, 900f)) {
            showEditor()
            clickLock()
            waitFor { !selection.pageGeoReferenceUpdatesLocked }
            onNodeWithText("Guess 3/4 Updates").performClick()
            waitFor { selection.pageGeoReference!!.refPoints.size == 3 }
            // Around EDKA (6.1864, 50.8231) at the scale of the field.
            val guess = selection.pageGeoReference!!
            assertEquals(25000, guess.info.invScale)
            assertTrue(guess.refPoints.all { it.longitude in 6.1..6.3 && it.latitude in 50.7..50.9 }, "${guess.refPoints}")

            // A crop outside the page is not taken; a crop inside is.
            waitForIdle()
            field(5).performTextReplacement("20")
            field(7).performTextReplacement("500")
            onNodeWithText("Reset Current Geo Reference").performScrollTo().performClick()
            field(7).performTextReplacement("400")
            onNodeWithText("Reset Current Geo Reference").performScrollTo().performClick()
            waitFor { selection.pageGeoReference!!.info.cropMaxX != guess.info.cropMaxX }
            assertEquals(listOf(20, 400), selection.pageGeoReference!!.info.run { listOf(cropMinX, cropMaxX) })

            // The geo reference moves one pixel right.
            waitForIdle()
            onAllNodesWithContentDescription("ShiftRight")[1].performScrollTo().performClick()
            waitFor { selection.pageGeoReference!!.info.cropMinX == 21 }
            assertEquals(guess.refPoints.map { it.x + 1 }, selection.pageGeoReference!!.refPoints.map { it.x })

            // Reference point 1 dragged 80 px to the right on the page (the page fits the 1060 x 860 px view).
            val point = selection.pageGeoReference!!.refPoints[0]
            val scale = minOf(1060f / 420, 860f / 594)
            waitForIdle()
            onRoot().performTouchInput {
                down(Offset(530f + (point.x.toFloat() - 210) * scale, 470f + (point.y.toFloat() - 297) * scale))
                repeat(8) { moveBy(Offset(10f, 0f)) }
                up()
            }
            waitFor { selection.pageGeoReference!!.refPoints[0].x > point.x + 20 }
            assertEquals(point.y, selection.pageGeoReference!!.refPoints[0].y, 0.01)

            clickLock()
            waitFor { selection.pageGeoReferenceUpdatesLocked }
        }
        val stored = selection.pageGeoReference!!
        assertEquals(listOf(stored), aipModel.allAIPPageGeoReferences)

        restart()
        select("VP00005")
        runSkikoComposeUiTest(Size(1400f, 900f)) {
            showEditor()
            assertEquals(stored, selection.pageGeoReference)
            onNodeWithText("Reference point 3: (lon, lat, x, y)").assertExists()
            clickLock()
            waitFor { !selection.pageGeoReferenceUpdatesLocked }
            assertEquals("21", field(5).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
            onNodeWithText("Clear Current Geo Reference").performScrollTo().performClick()
            waitFor { selection.pageGeoReference == null }
        }
        assertEquals(emptyList(), aipModel.allAIPPageGeoReferences)
    }
}
