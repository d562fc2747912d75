package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.modelModule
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
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * AIPModelImpl as ModelModule builds it, initialized against the stand-in server (stubs/server-data) on a free
 * port, the AIP site and OpenData base URLs pointed at it by their system properties.
 */
class AIPModelImplServerTest {
    @TempDir
    lateinit var dir: File

    private val server = StandInServer.start(File("stubs/server-data"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val userHome = System.getProperty("user.home")
    private lateinit var model: AIPModel

    @BeforeEach
    fun setUp() {
        System.setProperty("aipbrowserde.aipUrl", server.baseUrl)
        System.setProperty("aipbrowserde.openDataUrl", "${server.baseUrl}/OpenData/AIPBrowserDE/V2")
        System.setProperty("user.home", dir.path)
        val koin = startKoin { modules(systemModule, modelModule) }.koin
        (koin.get<StorageService>() as StorageServiceImpl).init(File(dir, "root").path)
        val masterModel = koin.get<MasterModel>()
        masterModel.configure("export", scope, supportIFR = true, supportExpertFunctions = false, AIPVariant.VFR) {}
        model = masterModel.aipModel
    }

    @AfterEach
    fun tearDown() {
        scope.cancel()
        stopKoin()
        server.stop()
        listOf("aipbrowserde.aipUrl", "aipbrowserde.openDataUrl").forEach { System.clearProperty(it) }
        System.setProperty("user.home", userHome)
    }

    @Test
    fun `initialization downloads both metadata files, builds the database and checks the effective date`() {
        model.initialize(sendToBackground = false)
        val state = model.aipModelState.value
        assertFalse(state.isUpdatingDatabase)
        assertEquals(emptyList(), state.messages.toList())
        assertTrue(File(dir, "root/aip-vfr/aip-de-vfr-core-model-metadata.json").isFile)
        assertTrue(File(dir, "root/aip-vfr/aip-de-vfr-aux-model-metadata.json").isFile)
        assertEquals("VC00001", state.rootReference?.childId)
        assertEquals("2026-12-03", state.currentEffectiveIsoDate)
        assertEquals(setOf("EDKA", "EDMA", "EDKB"), state.aerodromeLocations.keys)
        assertEquals(listOf("VP00005"), model.allAIPPageGeoReferences.map { it.info.permPageId })
        assertEquals("EDKA", model.getAerodromeICAOExtracts("VP00005").icaoCode)
    }

    @Test
    fun `a site answering 403 gives the blocked message`() {
        server.forbiddenPrefixes += "/BasicVFR"
        model.initialize(sendToBackground = false)
        val state = model.aipModelState.value
        assertFalse(state.isUpdatingDatabase)
        assertTrue(state.messages.any { it.text.startsWith("Your current IP address was blocked") }, state.messages.toString())
    }
}
