package unnamed

import de.zalrarix.aipbrowserde.urlProperties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The program's start (unnamed.MainKt in a child JVM) against the stand-in server: update check and single instance. */
class MainTest {
    @TempDir
    lateinit var home: File

    private val server = StandInServer.start(File("stubs/server-data"))

    @AfterEach
    fun stopServer() = server.stop()

    /**
     * A getter, since home is a lateinit that is injected after construction.
     */
    private val root get() = File(home, "root")

    /** The program with its data in [home], its servers on the stand-in server; [jvmArgs] come last and win. */
    private fun program(vararg args: String, jvmArgs: List<String> = emptyList()): ProcessBuilder {
        val urls = server.urlProperties("aipUrl", "openDataUrl", "appUrl", "nflUrl", "updateUrl").map { (name, url) -> "-D$name=$url" }
        return childJvm("unnamed.MainKt", listOf("-Duser.home=$home", "-Djava.io.tmpdir=$home") + urls + jvmArgs,
            listOf("--altRootDir", root.path, "--logToFile", "false") + args)
    }

    /**
     * A relative path that does not exist, so the job always fails once it is reached.
     */
    private val batchRun = arrayOf("--exportTripKit", "missing-trip-kit.json")

    @Test
    fun `a newer version in the update feed ends a batch run with -1 before any job`() {
        // The feed offers 1.3.13 and 1.3.12 is lower, so the run ends on the update and never
        // reports the missing config.
        val (exit, output) = program(*batchRun, jvmArgs = listOf("-Djpackage.app-version=1.3.12")).runToEnd()
        assertEquals(255, exit, output)
        assertContains(output, "A mandatory software update to version 1.3.13")
        assertFalse("Trip-kit config file does not exist." in output, output)
    }

    @Test
    fun `an unreachable update feed counts as no update`() {
        val (exit, output) = program(*batchRun, jvmArgs = listOf("-Djpackage.app-version=1.3.12", "-Daipbrowserde.updateUrl=http://127.0.0.1:1")).runToEnd()
        assertContains(output, "No update needed.")
        // The batch job ran (and failed on its missing configuration).
        assertContains(output, "Trip-kit config file does not exist.")
        // This 255 comes from the failed job, not from the update check.
        assertEquals(255, exit, output)
    }

    @Test
    fun `a second start brings the running window to the front and exits 0`() {
        val firstOutput = File(home, "first.log")
        // Started directly rather than with runToEnd, since the window keeps it running; its
        // output goes to a file that the test polls.
        val first = program().redirectOutput(firstOutput).start()
        try {
            waitUntil { "No update needed." in firstOutput.readText() || !first.isAlive }
            // Fails with the first instance's log if it ended instead of finishing its update
            // check.
            assertTrue(first.isAlive, firstOutput.readText())
            assertTrue(File(root, "single-instance.lock").exists())
            // The lock lies in the alternative root, not in the home directory.
            assertFalse(File(home, ".AIPBrowserDE/single-instance.lock").exists())

            val (exit, output) = program().runToEnd()
            assertEquals(0, exit, output)
            // The second start hands over before its update check.
            assertFalse("checking for updates" in output, output)
            // The running one takes the request and raises its window.
            waitUntil { !File(root, "single-instance.request").exists() }
            assertTrue(first.isAlive)
        } finally {
            // Children go first, since destroying a process does not end the processes it started.
            first.descendants().forEach { it.destroy() }
            first.destroy()
            first.waitFor(30, TimeUnit.SECONDS)
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // The condition is checked before any sleep and then every 200 ms; after 60 s, check
        // throws IllegalStateException.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met within 60 s." }
            Thread.sleep(200)
        }
    }
}
