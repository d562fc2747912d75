package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.gui.screens.common.BatchProgressHandlerImpl
import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerServiceImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPType
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.FolderChildInfo
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraper
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Instant

/**
 * Trip-kit exports of the model on a small VFR AIP: GEN 1, ENR 1 and AD / B / Bremen EDWB with its chart page
 * "EDWB Visual" (geo-referenced in the aux model). The AIP site is a scraper that answers every page with one PNG.
 */
class AIPTripKitExportTest {
    @TempDir
    lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var model: AIPModelImpl
    private val export get() = File(dir, "export")

    private val png = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(420, 594, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private val core = CoreModelMetadata(
        "1.0.0",
        listOf("VC00001" to null, "VC00002" to "VC00001", "VC00003" to "VC00002", "VC00004" to "VC00003",
            "VC00005" to "VC00001", "VC00006" to "VC00001").map { FolderMetadata(it.first, it.second, "2025-01-23") },
        listOf(
            PageMetadata("VP00001", "2025-01-23", "2025-01-10", "EDWB Visual", 0),
            PageMetadata("VP00002", "2025-01-23", "2024-12-01", "GEN 1", 0),
            PageMetadata("VP00003", "2025-01-23", "2024-12-01", "ENR 1", 0),
        ),
        listOf(
            ReferenceMetadata("RXroot/VC00001", null, "VC00001", 0, "Inhalt", "Contents", true, null),
            ReferenceMetadata("RXVC00001/VC00005", "VC00001", "VC00005", 1, "GEN", "GEN General Information", true, null),
            ReferenceMetadata("RXVC00005/VP00002", "VC00005", "VP00002", 1, "GEN 1", "GEN 1", false, 0),
            ReferenceMetadata("RXVC00001/VC00006", "VC00001", "VC00006", 2, "ENR", "ENR Enroute Information", true, null),
            ReferenceMetadata("RXVC00006/VP00003", "VC00006", "VP00003", 1, "ENR 1", "ENR 1", false, 1),
            ReferenceMetadata("RXVC00001/VC00002", "VC00001", "VC00002", 3, "AD Flugplätze", "AD Aerodromes", true, null),
            ReferenceMetadata("RXVC00002/VC00003", "VC00002", "VC00003", 1, "B", "B", true, null),
            ReferenceMetadata("RXVC00003/VC00004", "VC00003", "VC00004", 1, "Bremen EDWB", "Bremen EDWB", true, null),
            ReferenceMetadata("RXVC00004/VP00001", "VC00004", "VP00001", 1, "EDWB Visual", "EDWB Visual", false, 2),
        )
    )
    private val geoRef = AIPPageGeoReference(
        "EDWB Visual",
        GeoInfo("VP00001", "2025-01-23", "2025-01-10", "SHA-256",
            MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) },
            25000, 0, 420, 594, 10, 10, 410, 584),
        persistentListOf(GeoRefPoint(8.70, 53.10, 105.0, 150.0), GeoRefPoint(8.85, 53.00, 315.0, 440.0))
    )
    private val aux = AuxModelMetadata("1.0.0", listOf(geoRef), emptyList(), listOf(AerodromeLocation("Bremen", "EDWB", 8.78, 53.05)))

    private val site = object : HTMLScraperFactory {
        override fun instance(uri: String, maxBodySize: Int): HTMLScraper = object : HTMLScraper {
            val id = "V" + uri.substringAfterLast('/').removeSuffix(".html")
            override fun resolvePermId() = id
            override fun resolveEffectiveIsoDate() = "2025-01-23"
            override fun resolvePageModifIsoDate() = core.pages.single { it.id == id }.modifIsoDate
            override fun resolvePageHighResImage(lastRetrieval: Instant?) = png
            override fun resolveFolderChildInfos() = emptyList<FolderChildInfo>()
            override fun resolveCurrentLink() = uri
            override fun resolveAIPType() = AIPType.VFR
            override fun resolveAbsolutePermaLink() = uri
            override fun resolveFolderTitle(): AIPMultiLangString = throw NotImplementedError()
            override fun resolvePageHeadline(): String = throw NotImplementedError()
        }
    }

    @BeforeEach
    fun setUp() {
        startKoin { modules(module { single<KeyValueStore> { KeyValueStoreImpl.instance(File(dir, "prefs").path) } }) }
        File(dir, "aip-de-vfr-core-model-metadata.json").writeText(Json.encodeToString(core))
        File(dir, "aip-de-vfr-aux-model-metadata.json").writeText(Json.encodeToString(aux))
        export.mkdir()
        model = AIPModelImpl(ExternalizerServiceImpl(), site, DatabaseDriverFactoryImpl())
        model.configure(AIPVariant.VFR, dir.path, export.path, HttpClient(OkHttp), "test", scope) {}
        model.initialize(sendToBackground = false)
    }

    @AfterEach
    fun tearDown() {
        scope.cancel()
        stopKoin()
    }

    private fun zipEntries(name: String) = ZipFile(File(export, name)).use { zip -> zip.entries().toList().map { it.name }.toSet() }

    @Test
    fun `a native trip-kit holds toc, pages, charts, covered areas, image configurations and its zip`() = runBlocking {
        val config = """{"version":"1.0.3","name":"Kit","description":"Bremen",
            "pages":{"references":["EDWB"],"asSingleFile":false,"useICAOSubdirs":true},"charts":{"imageFormat":"gref"}}"""
        File(dir, "kit.json").writeText(config)
        val progress = BatchProgressHandlerImpl("Kit")
        model.exportTripKit(File(dir, "kit.json").path, progress, null, false)
        assertTrue(progress.progressEvents.none { it.type == ProgressEventType.ERROR }, progress.progressEvents.toString())
        val kit = File(export, "Kit")
        assertTrue(File(kit, "toc.json").readText().contains("\"effectiveIsoDate\": \"2025-01-23\""))
        assertTrue(File(kit, "pages/pages_toc.json").readText().contains("\"pages/ED/EDWB/Bremen.pdf\""))
        assertTrue(File(kit, "charts/charts_toc.json").readText().contains("\"charts/EDWB_Visual-geo.png\""))
        assertTrue(File(kit, "charts/image_configurations.json").readText().contains("\"charts/EDWB_Visual-geo.png\""))
        assertTrue(File(kit, "charts/covered_charts_area.geojson").readText().contains("VP00001"))
        assertTrue(File(kit, "pages/covered_pages_area.geojson").readText().contains("EDWB"))
        assertTrue(zipEntries("Kit.zip").containsAll(listOf("toc.json", "pages/pages_toc.json", "pages/ED/EDWB/Bremen.pdf",
            "pages/covered_pages_area.geojson", "charts/charts_toc.json", "charts/EDWB_Visual-geo.png", "charts/EDWB_Visual-geo.gref",
            "charts/covered_charts_area.geojson", "charts/image_configurations.json")))
    }

    @Test
    fun `a ForeFlight content pack holds byop, layers, navdata, manifest and its zip`() = runBlocking {
        val config = TripKitConfig("1.0.3", "Pack", "Bremen", abbreviation = "HB", charts = ChartsConfig(),
            pages = PagesConfig(coveredArea = emptyList(), references = listOf("GEN 1")), type = TripKitType.FFCP)
        val progress = BatchProgressHandlerImpl("Pack")
        model.exportTripKit(config, progress, null, false)
        assertTrue(progress.progressEvents.none { it.type == ProgressEventType.ERROR }, progress.progressEvents.toString())
        assertTrue(File(export, "Pack/manifest.json").readText().contains("\"effectiveDate\": \"20250123T00:00:00\""))
        assertTrue(File(export, "Pack/layers/Covered Charts Area.geojson").readText().contains("VP00001"))
        assertEquals(setOf("Pack/byop/", "Pack/byop/EDWB_Airport_Bremen.pdf", "Pack/byop/EDWB_Visual_Visual-geo.pdf", "Pack/layers/",
            "Pack/layers/Covered Charts Area.geojson", "Pack/layers/Covered Pages Area.geojson", "Pack/manifest.json",
            "Pack/navdata/", "Pack/navdata/GEN 1.pdf"), zipEntries("Pack.zip"))
    }

    @Test
    fun `the AIP as one PDF holds the pages of the chosen chapters and their outline`() {
        val progress = BatchProgressHandlerImpl("AIP")
        model.exportAIPAsPDF("AIP-VFR-2025-01-23", setOf(model.getReferenceForTitle("ENR Enroute Information")!!), 0, progress)
        val end = System.currentTimeMillis() + 20_000
        while (progress.terminalProgressEvent == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(progress.progressEvents.none { it.message.startsWith("ERROR") }, progress.progressEvents.toString())
        Loader.loadPDF(File(export, "AIP-VFR-2025-01-23.pdf")).use { pdf ->
            fun titles(node: PDOutlineNode): List<String> = node.children().flatMap { listOf(it.title) + titles(it) }
            assertEquals(3, pdf.numberOfPages)
            assertEquals(listOf("Cover", "Cover sheet", "Contents", "GEN General Information", "GEN 1", "AD Aerodromes", "B",
                "Bremen EDWB", "EDWB Visual"), titles(pdf.documentCatalog.documentOutline))
        }
    }

    @Test
    fun `cancelling a trip-kit export removes the container's files and the zip and warns`() = runBlocking {
        val events = BatchProgressHandlerImpl("Kit")
        // Cancelled while the first chart (in the default format, WebP) is written: that chart still ends without error.
        val progress = object : TripKitExportProgressHandler by events {
            override fun progress(counter: Int, message: String) {
                if (message.startsWith("Exporting chart")) model.cancelTripKitExport()
            }
        }
        File(export, "Kit.zip").writeText("an earlier kit")
        model.exportTripKit(TripKitConfig("1.0.3", "Kit", "Bremen", pages = PagesConfig(coveredArea = emptyList()), charts = ChartsConfig()), progress, null, false)
        assertEquals(emptyList(), File(export, "Kit").walk().filter { it.isFile }.toList())
        assertFalse(File(export, "Kit.zip").exists())
        val reported = events.progressEvents.filter { it.type != ProgressEventType.TRANSIENT }
        assertEquals(listOf(ProgressEventType.WARNING, ProgressEventType.TERMINAL), reported.map { it.type })
        assertEquals("The trip-kit export was cancelled.", reported.first().message)
    }
}
