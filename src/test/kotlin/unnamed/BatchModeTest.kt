package unnamed

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Batch mode (`--exportTripKit <config.json>`): the program's main in a child JVM on the test classpath, its servers
 * the stand-in server, its home and root directory in a temp dir.
 */
class BatchModeTest {
    @TempDir
    lateinit var dir: File

    private val server = StandInServer.start(File("stubs/server-data"))
    private val export get() = File(dir, "AIPBrowserDE-Export")

    @AfterEach
    fun tearDown() = server.stop()

    private fun main(config: File): Int {
        val s = server.baseUrl
        val urls = mapOf("aipUrl" to s, "openDataUrl" to "$s/OpenData/AIPBrowserDE/V2", "appUrl" to "$s/products/AIPBrowserDE",
            "updateUrl" to "$s/products/AIPBrowserDE/releases").map { (name, url) -> "-Daipbrowserde.$name=$url" }
        val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-Duser.home=${dir.path}") +
            urls + listOf("-cp", System.getProperty("java.class.path"), "unnamed.MainKt",
            "--altRootDir", File(dir, "root").path, "--logToFile", "false", "--exportTripKit", config.path))
            .redirectErrorStream(true).redirectOutput(File(dir, "out.log")).start()
        assertTrue(process.waitFor(120, TimeUnit.SECONDS).also { if (!it) process.destroyForcibly() }, "the program did not exit")
        return process.exitValue()
    }

    private fun zipEntries(zip: File) = ZipFile(zip).use { it.entries().toList().map { entry -> entry.name } }

    @Test
    fun `a trip-kit configuration is exported without a window and the program exits with 0`() {
        val config = File(dir, "kit.json")
        config.writeText("""{"version":"1.0.3","name":"Batch Kit","description":"EDKA","pages":{"references":["EDKA"],"asSingleFile":false}}""")
        assertEquals(0, main(config), File(dir, "out.log").readText())
        assertTrue(File(export, "Batch Kit/pages/pages_toc.json").readText().contains("EDKA"))
        assertTrue(zipEntries(File(export, "Batch Kit.zip")).containsAll(listOf("toc.json", "pages/pages_toc.json")))
    }

    @Test
    fun `a configuration of the other AIP variant waits for its initialization and is exported`() {
        val config = File(dir, "kit.json")
        config.writeText("""{"version":"1.0.3","name":"IFR Kit","description":"EDDF","aipVariant":"IFR","pages":{"references":["EDDF"]}}""")
        assertEquals(0, main(config), File(dir, "out.log").readText())
        assertTrue(File(export, "IFR Kit/pages/covered_pages_area.geojson").readText().contains("Frankfurt/Main"))
        assertTrue(zipEntries(File(export, "IFR Kit.zip")).contains("pages/IFR Kit.pdf"))
    }

    @Test
    fun `a missing or a malformed configuration exits with -1`() {
        assertEquals(255, main(File(dir, "missing.json")))
        val config = File(dir, "bad.json")
        config.writeText("""{"version":"1.0.3","name":""")
        assertEquals(255, main(config), File(dir, "out.log").readText())
        assertFalse(export.walk().any { it.isFile })
    }
}
