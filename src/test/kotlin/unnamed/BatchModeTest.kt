/*
 * Each test writes a trip-kit JSON into the temp dir, runs main on it in a child JVM, and then
 * checks the exit code, the kit folder below AIPBrowserDE-Export and the zip beside it. The -1 in
 * the test titles arrives as 255, its low 8 bits, on systems that report only 8 bits of an exit
 * status.
 */
package unnamed

import de.zalrarix.aipbrowserde.urlProperties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import stubs.server.StandInServer
import java.io.File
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

    /**
     * Started when JUnit builds the test instance, which by default happens once per test, so each
     * test has its own server that tearDown stops.
     */
    private val server = StandInServer.start(File("stubs/server-data"))
    /**
     * A getter, since dir is injected only after construction; a plain val would read the lateinit
     * property too early.
     */
    private val export get() = File(dir, "AIPBrowserDE-Export")

    @AfterEach
    fun tearDown() = server.stop()

    /** The program's main on [config]: its exit code and its output. */
    private fun main(config: File): Pair<Int, String> {
        val urls = server.urlProperties("aipUrl", "openDataUrl", "appUrl", "updateUrl").map { (name, url) -> "-D$name=$url" }
        // user.home and --altRootDir keep the program's home data and root inside the temp dir,
        // which is where the export folder is looked for.
        return childJvm("unnamed.MainKt", listOf("-Duser.home=$dir") + urls,
            listOf("--altRootDir", File(dir, "root").path, "--logToFile", "false", "--exportTripKit", config.path)).runToEnd()
    }

    private fun zipEntries(zip: File) = ZipFile(zip).use { it.entries().toList().map { entry -> entry.name } }

    @Test
    fun `a trip-kit configuration is exported without a window and the program exits with 0`() {
        val config = File(dir, "kit.json")
        config.writeText("""{"version":"1.0.3","name":"Batch Kit","description":"EDKA",
            "pages":{"references":["EDKA"],"asSingleFile":false,"useICAOSubdirs":true},"charts":{"imageFormat":"gref"}}""")
        val (exit, output) = main(config)
        // The child's output is the failure message, so a failed run shows its log.
        assertEquals(0, exit, output)
        assertTrue(File(export, "Batch Kit/pages/pages_toc.json").readText().contains("\"pages/ED/EDKA/Aachen-Merzbrueck.pdf\""))
        assertTrue(File(export, "Batch Kit/charts/image_configurations.json").readText().contains("\"charts/EDKA_AD  1-1-geo.png\""))
        // With imageFormat gref, the zip holds a .gref beside the chart's .png.
        assertTrue(zipEntries(File(export, "Batch Kit.zip")).containsAll(listOf("toc.json", "pages/pages_toc.json",
            "pages/ED/EDKA/Aachen-Merzbrueck.pdf", "charts/EDKA_AD  1-1-geo.png", "charts/EDKA_AD  1-1-geo.gref")))
    }

    @Test
    fun `a pages selection without area or references exports every aerodrome folder`() {
        val config = File(dir, "kit.json")
        config.writeText("""{"version":"1.0.3","name":"All Kit","description":"all","pages":{"asSingleFile":false}}""")
        val (exit, output) = main(config)
        assertEquals(0, exit, output)
        val toc = File(export, "All Kit/pages/pages_toc.json").readText()
        // Without useICAOSubdirs, the pages lie flat as ICAO_name.pdf rather than under ED/EDKA as
        // in the first test.
        assertTrue(listOf("EDKA_Aachen-Merzbrueck", "EDMA_Augsburg", "EDKB_Bonn-Hangelar").all { "\"pages/$it.pdf\"" in toc }, toc)
    }

    @Test
    fun `a configuration of the other AIP variant waits for its initialization and is exported`() {
        val config = File(dir, "kit.json")
        config.writeText("""{"version":"1.0.3","name":"IFR Kit","description":"EDDF","aipVariant":"IFR","pages":{"references":["EDDF"]}}""")
        val (exit, output) = main(config)
        assertEquals(0, exit, output)
        assertTrue(File(export, "IFR Kit/pages/covered_pages_area.geojson").readText().contains("Frankfurt/Main"))
        // The zip holds a single PDF named after the kit.
        assertTrue(zipEntries(File(export, "IFR Kit.zip")).contains("pages/IFR Kit.pdf"))
    }

    @Test
    fun `a missing or a malformed configuration exits with -1`() {
        assertEquals(255, main(File(dir, "missing.json")).first)
        val config = File(dir, "bad.json")
        config.writeText("""{"version":"1.0.3","name":""")
        val (exit, output) = main(config)
        assertEquals(255, exit, output)
        // Nothing is written below the export folder; the check also passes when the folder was
        // never created.
        assertFalse(export.walk().any { it.isFile })
    }
}
