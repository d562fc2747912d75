package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.captureToImage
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
import de.zalrarix.aipbrowserde.StandInEnvironment
import de.zalrarix.aipbrowserde.gui.guiModule
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.maps.MapModelImpl
import de.zalrarix.aipbrowserde.model.modelModule
import de.zalrarix.aipbrowserde.platformModule
import de.zalrarix.aipbrowserde.systemModule
import de.zalrarix.aipbrowserde.waitFor
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The jobs of the Browser screen's page view (store pages, geo-reference editor, map beside it): the page view with its
 * own view model, on the models from the program's Koin modules, the AIP model initialized against the stand-in server
 * (its chart VP00005 "Aerodrome chart" of EDKA, 420 x 594 px, comes geo-referenced at 1:25000 with two reference
 * points). The window is 1400 x 900 px; the toolbar is 40 px high.
 */
@OptIn(ExperimentalTestApi::class)
class AIPPageJobsTest {
    @TempDir
    lateinit var dir: File

    private lateinit var environment: StandInEnvironment
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var aipModel: AIPModel
    private val export get() = File(dir, "export")

    @BeforeEach
    fun setUp() {
        File("stubs/server-data").copyRecursively(File(dir, "server-data"))
        environment = StandInEnvironment(dir, "aipUrl", "openDataUrl", "mapTilesUrl", "mapSatelliteTilesUrl", data = File(dir, "server-data"))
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
        environment.close()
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
            waitForIdle()
            field(0).performTextReplacement("50000")
            onNodeWithText("Guess 3/4 Updates").performClick()
            waitFor { selection.pageGeoReference!!.refPoints.size == 3 }
            // Around EDKA (6.1864, 50.8231) at the scale of the field.
            val guess = selection.pageGeoReference!!
            assertEquals(50000, guess.info.invScale)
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
            assertEquals("21", field(5).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
            onNodeWithText("Clear Current Geo Reference").performScrollTo().performClick()
            waitFor { selection.pageGeoReference == null }
        }
        assertEquals(emptyList(), aipModel.allAIPPageGeoReferences)
    }

    /** The page view's pixels beside the 340 px editor (no map). */
    private fun ComposeUiTest.pageView(): IntArray =
        onRoot().captureToImage().toAwtImage().getRGB(0, 40, 1060, 860, null, 0, 1060)

    @Test
    fun `updated page - image choice, automatic and shifted offset of the deprecated page, geo reference synced with it`() {
        // The page's first version was drawn 3 px further left and 2 px lower, dated before its current version.
        val data = File(dir, "server-data/BasicVFR")
        val page = File(data, "2026-12-03/pages/P00005.html")
        val print = File(data, "print/P00005.html")
        val (pageText, printText) = page.readText() to print.readText()
        val current = ImageIO.read(Base64.getDecoder().decode(printText.substringAfter("base64,").substringBefore('"')).inputStream())
        val first = BufferedImage(current.width, current.height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.WHITE; fillRect(0, 0, width, height); drawImage(current, -3, 2, null) }
        }
        val firstPng = ByteArrayOutputStream().also { ImageIO.write(first, "png", it) }.toByteArray()
        page.writeText(pageText.replace("29 OCT 2026", "01 OCT 2026"))
        print.writeText(printText.replaceAfter("base64,", Base64.getEncoder().encodeToString(firstPng) + "\"></body></html>"))
        select("VP00005")
        page.writeText(pageText)
        print.writeText(printText)
        aipModel.select(null)
        waitFor { selection.reference == null }
        select("VP00005")
        assertTrue(selection.deprecatedPageImage!!.contentEquals(firstPng))

        runSkikoComposeUiTest(Size(1400f, 900f)) {
            setContent { AIPPageView() }
            onNodeWithContentDescription("Deprecated page available.").assertExists()
            onNodeWithContentDescription("Open geo-editor...").performClick()
            // Each image choice shows another image.
            waitUntil(timeoutMillis = 5000) { pageView().any { it != -1 } }
            val shots = mutableListOf(pageView())
            for (choice in listOf("Deprecated", "Overlay", "Difference")) {
                onNodeWithText(choice).performClick()
                waitUntil(timeoutMillis = 5000) { !pageView().contentEquals(shots.last()) }
                shots += pageView()
            }
            fun IntArray.red() = count { (it shr 16 and 0xff) > 200 && (it and 0xff) < 100 }
            val redBefore = shots.last().red()

            onNodeWithText("Auto Adjust Image Offset").performClick()
            waitFor { selection.deprecatedPageImageXOffset == 3 && selection.deprecatedPageImageYOffset == -2 }
            waitUntil(timeoutMillis = 5000) { pageView().red() < redBefore / 10 }
            // From 10 px (one search step) away the search finds the same offset.
            repeat(10) { onAllNodesWithContentDescription("ShiftLeft")[0].performClick() }
            waitFor { selection.deprecatedPageImageXOffset == -7 }
            onNodeWithText("Auto Adjust Image Offset").performClick()
            waitFor { selection.deprecatedPageImageXOffset == 3 }

            // The offset moves one pixel left, then the geo reference is moved by the offset.
            onAllNodesWithContentDescription("ShiftLeft")[0].performClick()
            waitFor { selection.deprecatedPageImageXOffset == 2 }
            val geoReference = selection.pageGeoReference!!
            clickLock()
            onNodeWithText("Sync Geo Reference With Image Offset").performScrollTo().performClick()
            waitFor { selection.pageGeoReference != geoReference }
            assertEquals(listOf(12, 8), selection.pageGeoReference!!.info.run { listOf(cropMinX, cropMinY) })
        }
        // The offset is stored with the page.
        aipModel.select(null)
        waitFor { selection.reference == null }
        select("VP00005")
        assertEquals(listOf(2, -2), listOf(selection.deprecatedPageImageXOffset, selection.deprecatedPageImageYOffset))
    }

    @Test
    fun `map beside the editor - tiles, chart overlay, map selection, zoom and reset, reference point dragged on the map`() {
        // With a MapBox token in the prefs (the Settings screen's item), the start switches the maps on as ModelBridge does.
        val koin = GlobalContext.get()
        koin.get<KeyValueStore>().putString("MapBoxAccessToken", "token")
        val maps = File(koin.get<StorageService>().privateStoragePath("maps")!!)
        File(maps, "map_configurations.json").writeBytes(javaClass.getResourceAsStream("/unnamed/map_configurations.json")!!.readBytes())
        val mapModel = koin.get<MapModel>() as MapModelImpl
        mapModel.configure(maps.path, scope)
        mapModel.start()
        val mapPane = mapModel.mapManager!!.mapPane
        select("VP00005")

        runSkikoComposeUiTest(Size(1400f, 900f)) {
            showEditor()
            // Map, page and editor side by side: the map is 530 x 860 px at (0, 40), centred on EDKA at 1:50000.
            onNodeWithText("© OpenStreetMap contributors").assertExists()
            assertEquals(1.0 / 25000 * 0.5, mapPane.mapState.value.viewport.scale)
            fun pixel(x: Int, y: Int) = onRoot().captureToImage().toAwtImage().getRGB(x, y)
            fun Int.isGray() = (this shr 16 and 0xff) == (this shr 8 and 0xff) && (this shr 8 and 0xff) == (this and 0xff)
            // The chart covers the centre, the stand-in's tiles the rest.
            waitUntil(timeoutMillis = 5000) { pixel(265, 470).isGray() && !pixel(5, 45).isGray() }
            onNodeWithContentDescription("Show chart overlay.").performClick()
            waitUntil(timeoutMillis = 5000) { !pixel(265, 470).isGray() }
            val streets = pixel(5, 45)
            onNodeWithText("Streets").performClick()
            onNodeWithText("© Mapbox © Maxar").assertExists()
            waitUntil(timeoutMillis = 5000) { pixel(5, 45) != streets && !pixel(5, 45).isGray() }

            onNodeWithContentDescription("Zoom in on map.").performClick()
            assertEquals(1.0 / 25000, mapPane.mapState.value.viewport.scale)
            onNodeWithContentDescription("Reset map scale and position.").performClick()
            assertEquals(1.0 / 25000 * 0.5, mapPane.mapState.value.viewport.scale)

            // Unlocked, the crop's upper edge is dragged down on the page (the page fits 530 x 860 px at (530, 40)),
            clickLock()
            waitFor { !selection.pageGeoReferenceUpdatesLocked }
            waitForIdle()
            val scale = minOf(530f / 420, 860f / 594)
            onRoot().performTouchInput {
                down(Offset(795f, 470f + (10 - 297) * scale))
                repeat(8) { moveBy(Offset(0f, 10f)) }
                up()
            }
            waitFor { selection.pageGeoReference!!.info.cropMinY > 30 }
            // the map still marks the reference points,
            assertEquals(1, mapPane.mapContentState.value.layers.values.filterIsInstance<GeoGeometryVCMapLayer>().single().geoGeometries.size)
            // a drag away from the reference points moves no point,
            val refPoints = selection.pageGeoReference!!.refPoints
            onRoot().performTouchInput {
                down(Offset(60f, 100f))
                repeat(8) { moveBy(Offset(10f, 0f)) }
                up()
            }
            waitForIdle()
            assertEquals(refPoints, selection.pageGeoReference!!.refPoints)
            // then reference point 1 is dragged 80 px to the east on the map.
            val point = selection.pageGeoReference!!.refPoints[0]
            val ellipsoid = GISContext.get().ellipsoidFactory.createWGS84()
            val onMap = mapPane.mapState.value.viewport.toDisplayCoordinate(ellipsoid.createGeoCoordinate(point.longitude, point.latitude))
            waitForIdle()
            onRoot().performTouchInput {
                down(Offset(onMap.x.toFloat(), 40f + onMap.y.toFloat()))
                repeat(8) { moveBy(Offset(10f, 0f)) }
                up()
            }
            waitFor { selection.pageGeoReference!!.refPoints[0].longitude > point.longitude + 0.001 }
            assertEquals(point.latitude, selection.pageGeoReference!!.refPoints[0].latitude, 1e-6)
            assertEquals(point.x, selection.pageGeoReference!!.refPoints[0].x)
        }
    }
}
