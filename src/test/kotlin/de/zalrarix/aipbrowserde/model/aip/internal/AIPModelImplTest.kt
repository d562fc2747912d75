/*
 * Checks that AIPModelImpl, started offline, builds its state from the core and aux metadata files
 * in its storage folder. setUp registers a KeyValueStore in Koin and writes both JSON files. It
 * then builds and configures the model with a scraper factory that always throws, so
 * initialization has no site to read. The single test calls initialize synchronously and reads
 * aipModelState and the reference lookups at once, with no waiting. tearDown cancels the coroutine
 * scope and stops Koin, so the next test starts with a fresh Koin context.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerServiceImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraper
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The merged AIPModelImpl on a small VFR model: root, one GEN page, AD Aerodromes / B / Bremen EDWB with one page.
 * The core and aux metadata files lie in the root storage; the server (vendor.example) is unreachable and the
 * AIP site scraper fails, so initialization imports the local files.
 */
class AIPModelImplTest {
    @TempDir
    lateinit var dir: File

    /**
     * SupervisorJob keeps one failed child coroutine of the model from cancelling the others; the
     * scope is cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var model: AIPModelImpl

    /**
     * Four folders chained parent to child, VC00001 to VC00004, and two pages. The first of the
     * six references has a null parent and is the root entry. The last one files page VP00001
     * under the Bremen EDWB folder.
     */
    private val core = CoreModelMetadata(
        "1.0.0",
        listOf(
            FolderMetadata("VC00001", null, "2025-01-23"),
            FolderMetadata("VC00002", "VC00001", "2025-01-23"),
            FolderMetadata("VC00003", "VC00002", "2025-01-23"),
            FolderMetadata("VC00004", "VC00003", "2025-01-23"),
        ),
        listOf(
            PageMetadata("VP00001", "2025-01-23", "2025-01-10", "EDWB Visual", 0),
            PageMetadata("VP00002", "2025-01-23", "2024-12-01", "GEN 1", 0),
        ),
        listOf(
            ReferenceMetadata("RXroot/VC00001", null, "VC00001", 0, "Inhalt", "Contents", true, null),
            ReferenceMetadata("RXVC00001/VP00002", "VC00001", "VP00002", 1, "GEN 1", "GEN 1", false, 0),
            ReferenceMetadata("RXVC00001/VC00002", "VC00001", "VC00002", 2, "AD Flugplätze", "AD Aerodromes", true, null),
            ReferenceMetadata("RXVC00002/VC00003", "VC00002", "VC00003", 1, "B", "B", true, null),
            ReferenceMetadata("RXVC00003/VC00004", "VC00003", "VC00004", 1, "Bremen EDWB", "Bremen EDWB", true, null),
            ReferenceMetadata("RXVC00004/VP00001", "VC00004", "VP00001", 1, "EDWB Visual", "EDWB Visual", false, 1),
        )
    )
    /**
     * One aerodrome, EDWB, at longitude 8.78 and latitude 53.05; its key is the only one expected
     * in aerodromeLocations.
     */
    private val aux = AuxModelMetadata("1.0.0", emptyList(), emptyList(), listOf(AerodromeLocation("Bremen", "EDWB", 8.78, 53.05)))

    /**
     * Every instance call throws, so any attempt to scrape the site fails.
     */
    private val failingScraperFactory = object : HTMLScraperFactory {
        override fun instance(uri: String, maxBodySize: Int): HTMLScraper = throw Exception("offline")
    }

    @BeforeEach
    fun setUp() {
        // The KeyValueStore is registered in Koin before the model is created, and it keeps its
        // data inside the temp dir.
        startKoin { modules(module { single<KeyValueStore> { KeyValueStoreImpl.instance(File(dir, "prefs").path) } }) }
        // The file names carry the aip-de-vfr prefix of the VFR variant passed to configure; both
        // files are on disk before initialize runs.
        File(dir, "aip-de-vfr-core-model-metadata.json").writeText(Json.encodeToString(core))
        File(dir, "aip-de-vfr-aux-model-metadata.json").writeText(Json.encodeToString(aux))
        File(dir, "export").mkdir()
        model = AIPModelImpl(ExternalizerServiceImpl(), failingScraperFactory, DatabaseDriverFactoryImpl())
        model.configure(AIPVariant.VFR, dir.path, File(dir, "export").path, HttpClient(OkHttp), "test", scope) {}
    }

    @AfterEach
    fun tearDown() {
        scope.cancel()
        stopKoin()
    }

    @Test
    fun `initialization imports the local core model and ends not busy`() {
        // With sendToBackground = false, the assertions below read the state right after the call
        // without waiting for it.
        model.initialize(sendToBackground = false)
        val state = model.aipModelState.value
        assertFalse(state.isUpdatingDatabase)
        // The root reference is RXroot/VC00001, whose child is the top folder.
        assertEquals("VC00001", state.rootReference?.childId)
        assertEquals("2025-01-23", state.currentEffectiveIsoDate)
        assertEquals(setOf("EDWB"), state.aerodromeLocations.keys)
        // All six references from the core file are loaded.
        assertEquals(6, model.allReferences.size)
        val page = model.getReferencesForChildId("VP00001").single()
        // VP00001 sits under AD Aerodromes / B / Bremen EDWB and counts as an aerodrome page;
        // VP00002 (GEN 1, directly under the top folder) does not.
        assertTrue(model.isDirectAerodromePageReference(page))
        assertFalse(model.isAerodromePageReference(model.getReferencesForChildId("VP00002").single()))
        // The ICAO code is extracted for page VP00001.
        assertEquals("EDWB", model.getAerodromeICAOExtracts("VP00001").icaoCode)
    }
}
