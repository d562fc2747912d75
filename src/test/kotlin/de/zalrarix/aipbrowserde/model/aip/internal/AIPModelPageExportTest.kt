/*
 * Drives page export through AIPModelImpl end to end: select a reference, geo-reference the
 * selected chart, switch output formats on, then call exportSelectedPages and inspect the export
 * folder. Each setUp rebuilds the model from core and aux files written to the temp dir. It also
 * uses a fake scraper whose every instance reports the same effective date, one folder child and
 * the same PNG bytes. The model works asynchronously, so select, geoReferenceSelectedPage and
 * exportSelectedPages each poll aipModelState with waitFor until the expected state shows.
 * tearDown disposes the model before cancelling the scope it runs on and stopping Koin.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.createDefaultPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerServiceImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPType
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.FolderChildInfo
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraper
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.idFromPermaLink
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import de.zalrarix.aipbrowserde.waitFor
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.plugins.tiff.TIFFDirectory
import kotlin.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * "Store selected page(s)" of a geo-referenced chart and of its folder through AIPModelImpl, on a small VFR model
 * (AD Aerodromes / B / Bremen EDWB with the chart page "EDWB Visual"). The AIP site is a fake scraper that lists the
 * folder and serves the page as a 400 x 300 PNG.
 */
class AIPModelPageExportTest {
    @TempDir
    lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var model: AIPModelImpl
    /**
     * A getter, so dir is read only after JUnit has injected it; an initialized val would touch
     * the lateinit field too early.
     */
    private val export get() = File(dir, "export")

    /**
     * Same folder chain as the other model test, but with only the chart page VP00001, filed under
     * the Bremen EDWB folder VC00004.
     */
    private val core = CoreModelMetadata(
        "1.0.0",
        listOf(
            FolderMetadata("VC00001", null, "2025-01-23"),
            FolderMetadata("VC00002", "VC00001", "2025-01-23"),
            FolderMetadata("VC00003", "VC00002", "2025-01-23"),
            FolderMetadata("VC00004", "VC00003", "2025-01-23"),
        ),
        listOf(PageMetadata("VP00001", "2025-01-23", "2025-01-10", "EDWB Visual", 0)),
        listOf(
            ReferenceMetadata("RXroot/VC00001", null, "VC00001", 0, "Inhalt", "Contents", true, null),
            ReferenceMetadata("RXVC00001/VC00002", "VC00001", "VC00002", 1, "AD Flugplätze", "AD Aerodromes", true, null),
            ReferenceMetadata("RXVC00002/VC00003", "VC00002", "VC00003", 1, "B", "B", true, null),
            ReferenceMetadata("RXVC00003/VC00004", "VC00003", "VC00004", 1, "Bremen EDWB", "Bremen EDWB", true, null),
            ReferenceMetadata("RXVC00004/VP00001", "VC00004", "VP00001", 1, "EDWB Visual", "EDWB Visual", false, 1),
        )
    )
    private val aux = AuxModelMetadata("1.0.0", emptyList(), emptyList(), listOf(AerodromeLocation("Bremen", "EDWB", 8.78, 53.05)))

    /**
     * A blank 400 x 300 RGB image encoded as PNG; the exported page is compared byte for byte with
     * it.
     */
    private val pagePng: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private val scraperFactory = object : HTMLScraperFactory {
        override fun instance(uri: String, maxBodySize: Int): HTMLScraper = object : HTMLScraper {
            // The id comes from the URI the scraper was made for, so each requested page or folder
            // reports its own id.
            override fun resolvePermId() = idFromPermaLink(uri)
            override fun resolveEffectiveIsoDate() = "2025-01-23"
            override fun resolvePageModifIsoDate() = "2025-01-10"
            // Returns the same bytes whatever lastRetrieval is.
            override fun resolvePageHighResImage(lastRetrieval: Instant?) = pagePng
            // Every folder lists a single page child titled EDWB.
            override fun resolveFolderChildInfos() = listOf(
                FolderChildInfo(false, "https://aip.dfs.de/BasicVFR/pages/P00001.html", AIPMultiLangString("EDWB", "EDWB"), null)
            )
            override fun resolveCurrentLink() = uri
            override fun resolveAIPType() = AIPType.VFR
            override fun resolveAbsolutePermaLink() = uri
            override fun resolveFolderTitle() = AIPMultiLangString("", "")
            override fun resolvePageHeadline() = "EDWB Visual"
        }
    }

    @BeforeEach
    fun setUp() {
        startKoin { modules(module { single<KeyValueStore> { KeyValueStoreImpl.instance(File(dir, "prefs").path) } }) }
        File(dir, "aip-de-vfr-core-model-metadata.json").writeText(Json.encodeToString(core))
        File(dir, "aip-de-vfr-aux-model-metadata.json").writeText(Json.encodeToString(aux))
        export.mkdir()
        // open() both configures and initializes, so each test starts with the model loaded.
        model = open()
    }

    @AfterEach
    fun tearDown() {
        // The model is disposed before the scope it runs on is cancelled.
        model.dispose()
        scope.cancel()
        stopKoin()
    }

    private fun open() = AIPModelImpl(ExternalizerServiceImpl(), scraperFactory, DatabaseDriverFactoryImpl()).apply {
        configure(AIPVariant.VFR, dir.path, export.path, HttpClient(OkHttp), "test", scope) {}
        initialize(sendToBackground = false)
    }

    /**
     * Selects the single reference for childId and blocks until the selection holds that reference
     * and no database update is running.
     */
    private fun select(childId: String) {
        val reference = model.getReferencesForChildId(childId).single()
        model.select(reference)
        waitFor { model.aipModelState.value.selection.reference == reference && !model.aipModelState.value.isUpdatingDatabase }
    }

    /**
     * Returns the names in the export folder once the export has finished; the !! relies on the
     * folder created in setUp.
     */
    private fun exportSelectedPages(): Set<String> {
        model.exportSelectedPages()
        waitFor { !model.aipModelState.value.isUpdatingDatabase }
        return export.list()!!.toSet()
    }

    /** The first guess around the aerodrome at 1:50000, stored on the selected page. */
    private fun geoReferenceSelectedPage(width: Int = 400, height: Int = 300): AIPPageGeoReference {
        // The checksum value and algorithm of the selected page must be present, so a page has to
        // be selected first.
        val selection = model.aipModelState.value.selection
        val geoReference = createDefaultPageGeoReference(
            "EDWB Visual", selection.page!!, width, height, selection.origChecksumHexValue!!, selection.origChecksumAlgorithm!!,
            GeoPoint(8.78, 53.05), invScale = 50000
        )
        // Geo-reference updates are unlocked before the new geo reference is set.
        model.setPageGeoReferenceUpdatesLocked(false)
        model.setGeoReferenceOfSelectedPage(geoReference)
        // Blocks until the selection carries this exact geo reference.
        waitFor { model.aipModelState.value.selection.pageGeoReference == geoReference }
        return geoReference
    }

    @Test
    fun `a geo-referenced chart is stored as the page and each enabled format`() {
        select("VP00001")
        geoReferenceSelectedPage()
        // VFRNav is not switched on here, yet its file is expected below, so it is already on; the
        // other five formats are enabled explicitly.
        model.setGeoRefSimpleVfr(true)
        model.setGeoRefEsri(true)
        model.setGeoRefTiff(true)
        model.setGeoRefPdf(true)
        model.setGeoRefMpCoPilot(true)
        val files = exportSelectedPages()

        fun bytes(name: String) = File(export, name).readBytes()
        // The page itself is stored unchanged as PNG, named from its headline with the space
        // turned into an underscore.
        assertTrue(bytes("EDWB_Visual.png").contentEquals(pagePng))
        // VFRNav and SimpleVFR carry the bounds west_north_east_south in their names.
        val vfrNav = files.single { it.startsWith("EDWB_Visual-geo_") }
        // The last four underscore-separated parts are the bounds. For example, a name ending
        // _8.7_53.1_8.9_53.0.jpg gives west 8.7, north 53.1, east 8.9 and south 53.0. The
        // aerodrome point must lie strictly inside them.
        val (west, north, east, south) = vfrNav.removeSuffix(".jpg").split("_").takeLast(4).map { it.toDouble() }
        assertTrue(west < 8.78 && 8.78 < east && south < 53.05 && 53.05 < north, vfrNav)
        // SimpleVFR names start with the ICAO code EDWB rather than the page headline.
        val simpleVfr = files.single { it.startsWith("EDWB_") && !it.startsWith("EDWB_Visual") }
        assertEquals(vfrNav.removePrefix("EDWB_Visual-geo"), simpleVfr.removePrefix("EDWB"))
        // Both files start with the JPEG start-of-image marker FF D8.
        for (jpg in listOf(vfrNav, simpleVfr)) assertEquals(listOf(0xff, 0xd8), bytes(jpg).take(2).map { it.toInt() and 0xff })
        // Bytes 1 to 3 of a PNG signature spell PNG.
        assertEquals("PNG", bytes("EDWB_Visual-geo.png").copyOfRange(1, 4).decodeToString())
        // GeoTIFF: the upper left corner as tie point; GeoPDF: one page with a GEO measure viewport.
        val tiff = ImageIO.getImageReadersByFormatName("tiff").next().apply { input = ImageIO.createImageInputStream(File(export, "EDWB_Visual-geo.tiff")) }
        // In GeoTIFF, tag 33922 holds tie points as raster i, j, k then model x, y, z, so values 3
        // and 4 are the longitude and latitude of the upper left corner.
        val tiePoint = TIFFDirectory.createFromMetadata(tiff.getImageMetadata(0)).getTIFFField(33922).asDoubles
        // The GeoTIFF is expected at 386 x 286, not the 400 x 300 of the source page.
        assertEquals(listOf(386, 286), listOf(tiff.getWidth(0), tiff.getHeight(0)))
        assertEquals(west, tiePoint[3], 1e-5)
        assertEquals(north, tiePoint[4], 1e-5)
        Loader.loadPDF(bytes("EDWB_Visual-geo.pdf")).use {
            assertEquals("GEO", it.getPage(0).viewports.single().measure.subtype)
        }
        // World file: x size, two rotations, y size (negative), then the upper left corner's longitude and latitude.
        val worldFile = File(export, "EDWB_Visual-geo.pgw").readLines().map { it.toDouble() }
        assertEquals(6, worldFile.size)
        // Zero rotation terms mean the image is north up; the negative y size makes latitude fall
        // as rows go down.
        assertTrue(worldFile[0] > 0 && worldFile[3] < 0 && worldFile[1] == 0.0 && worldFile[2] == 0.0, "$worldFile")
        assertEquals(west, worldFile[4], 1e-5)
        assertEquals(north, worldFile[5], 1e-5)
        // The .gref file is checked only for the refPointTuples key.
        assertTrue(File(export, "EDWB_Visual-geo.gref").readText().contains("\"refPointTuples\""))
        // Eight files: the page PNG, the VFRNav and SimpleVFR JPEGs, and the geo PNG, TIFF, PDF,
        // world file and .gref.
        assertEquals(8, files.size, "$files")
        // One info message for the page and one for each format, listing its files.
        val info = model.aipModelState.value.messages.filter { it.type == AIPModelMessageType.INFO }
        // Seven: one for the page plus one for each of six formats, the five set above and VFRNav.
        assertEquals(7, info.size, "$info")
    }

    @Test
    fun `with no format enabled only the page is stored, turned by its rotation`() {
        select("VP00001")
        // Turns the page by 90 degrees and waits until the selected page shows the new offset.
        model.setPageRotationOfSelectedPage(90)
        waitFor { model.aipModelState.value.selection.page?.rotationOffset == 90L }
        // Width and height are swapped to match the turned page.
        geoReferenceSelectedPage(300, 400)
        // Switching VFRNav off leaves no format enabled in this test.
        model.setGeoRefVfrNav(false)
        assertEquals(setOf("EDWB_Visual.png"), exportSelectedPages())
        val image = ImageIO.read(File(export, "EDWB_Visual.png"))
        // The 400 x 300 source comes out as 300 x 400.
        assertEquals(listOf(300, 400), listOf(image.width, image.height))
    }

    @Test
    fun `an aerodrome folder is stored as one PDF`() {
        // The chart is geo-referenced first, so the folder PDF can carry its geo viewport.
        select("VP00001")
        geoReferenceSelectedPage()
        // Selecting the Bremen EDWB folder VC00004 makes the export cover that folder.
        select("VC00004")
        // The single file is named from the ICAO code and the aerodrome name.
        assertEquals(setOf("EDWB_Bremen.pdf"), exportSelectedPages())
        // A cover sheet, then the chart with its geo viewport.
        Loader.loadPDF(File(export, "EDWB_Bremen.pdf")).use {
            assertEquals(2, it.numberOfPages)
            assertEquals("GEO", it.getPage(1).viewports.single().measure.subtype)
        }
    }
}
