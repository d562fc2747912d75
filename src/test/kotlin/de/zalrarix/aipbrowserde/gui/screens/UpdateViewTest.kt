package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import io.github.kdroidfilter.nucleus.updater.UpdateResult
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import stubs.server.StandInServer
import unnamed.childJvm
import unnamed.runToEnd
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** J03: the update view for a newer version in the stand-in update feed (the running version is 1.3.12). */
@OptIn(ExperimentalTestApi::class)
class UpdateViewTest {
    @TempDir
    lateinit var dir: File

    /**
     * A new server starts for each test instance and is stopped after each test, so prefixes
     * forbidden in one test do not reach the next.
     */
    private val server = StandInServer.start(File("stubs/server-data"))
    private val feed = "${server.baseUrl}/products/AIPBrowserDE/releases"
    private val properties = mapOf("aipbrowserde.updateUrl" to feed, "jpackage.app-version" to "1.3.12")

    @AfterEach
    fun stopServer() = server.stop()

    @Test
    fun `a newer version is downloaded with progress, then offered for install`() {
        // The old value is kept so the finally block can restore it, because system properties are
        // JVM-wide and would otherwise leak into later tests.
        val tmpDir = System.getProperty("java.io.tmpdir")
        // The program's updater takes the feed URL when it is first used (only here in this JVM).
        (properties + ("java.io.tmpdir" to dir.path)).forEach { (name, value) -> System.setProperty(name, value) }
        try {
            runComposeUiTest {
                val updateResult = updater.checkForUpdates()
                assertIs<UpdateResult.Available>(updateResult)
                setContent { UpdateView(updater, updateResult) }
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Install & Restart") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Status: Ready to install version 1.3.13", substring = true).assertExists()
                // Progress 1 in the range 0..1 means the bar shows the download as complete.
                onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).assertExists()
                onNodeWithText("Install & Restart").assertIsEnabled()
            }
            // The download lands in the temp folder set above.
            assertTrue(File(dir, "AIPBrowserDE-1.3.13-linux.sh").isFile)
        } finally {
            properties.keys.forEach { System.clearProperty(it) }
            System.setProperty("java.io.tmpdir", tmpDir)
        }
    }

    @Test
    fun `Install & Restart starts the downloaded file and ends the program, Quit after a failed download ends it with -1`() {
        fun click(button: String) = childJvm(
            "de.zalrarix.aipbrowserde.gui.screens.UpdateViewClickKt",
            (properties + ("java.io.tmpdir" to dir.path)).map { (name, value) -> "-D$name=$value" }, listOf(button)
        ).runToEnd()

        val (installExit, installOutput) = click("Install & Restart")
        assertEquals(0, installExit, installOutput)
        assertContains(installOutput, "Stand-in installer of AIP Browser DE 1.3.13: nothing is installed.")

        // The server now refuses the 1.3.13 file, so the download fails and Quit is the button
        // clicked.
        server.forbiddenPrefixes += "/products/AIPBrowserDE/releases/AIPBrowserDE-1.3.13"
        val (quitExit, quitOutput) = click("Quit")
        // Quit exits with -1, which the process reports as 255; a child that is still alive after
        // the click exits with 3 instead.
        assertEquals(255, quitExit, quitOutput)
    }
}
