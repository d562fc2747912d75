package de.zalrarix.aipbrowserde.gui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.zalrarix.aipbrowserde.StandInEnvironment
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.onNavSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import unnamed.ModelBridgeImpl
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jobs of the navigation rail in the started program (J06, J07), against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class RailJobsTest {
    /** The rail's web links; headless there is no desktop browser, so the test's handler stands in for it. */
    private val opened = mutableListOf<String>()

    /** The program's start as in AppTest, the AIP model initialized, then [block] on the browser screen. */
    private fun withStartedApp(block: ComposeUiTest.(baseUrl: String) -> Unit) {
        val root = createTempDirectory("aip-rail-test").toFile()
        val environment = StandInEnvironment(root, "aipUrl", "openDataUrl", "appUrl", "nflUrl")
        try {
            val bridge = ModelBridgeImpl()
            bridge.initialize(arrayOf("--altRootDir", File(root, "root").path, "--logToFile", "false"))
            bridge.configure()
            runComposeUiTest {
                setContent {
                    CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                        override fun openUri(uri: String) { opened += uri }
                    }) {
                        App(object : ModelLifecycleControl {
                            override fun start() = bridge.start()
                            override fun stop() = bridge.stop()
                        })
                    }
                }
                // What "Accept terms of use" does (the terms are shown once per process, see AppTest).
                GlobalContext.get().get<AIPModel>().initialize(true)
                waitUntil(timeoutMillis = 20_000) {
                    onAllNodes(hasContentDescription("Go to settings screen.") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
                }
                block(environment.server.baseUrl)
            }
        } finally {
            onNavSelection(ScreenSelector(Screen.BROWSER_SCREEN))
            stopKoin()
            environment.close()
        }
    }

    @Test
    fun `the NfL item shows the NfL page in the web view`() = withStartedApp { baseUrl ->
        onNodeWithContentDescription("Go to 'Nachrichten für Luftfahrer' sreen.").performClick()
        onNodeWithText("$baseUrl/basic/scripts/stub/startApplication.php").assertExists()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("NfL 2026-1-1001", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `the rail opens the export folder and the help page`() = withStartedApp {
        // openSystemExplorer hands the export directory to Desktop.open (not available headless) if it is a directory.
        onNodeWithContentDescription("Open the export folder.").assertIsEnabled().performClick()
        val exportDir = File(GlobalContext.get().get<AIPModel>().exportDir.toString())
        assertTrue(exportDir.isDirectory)
        assertEquals(File(System.getProperty("user.home"), "AIPBrowserDE-Export"), exportDir)

        onNodeWithContentDescription("Open 'help' in browser.").assertIsEnabled().performClick()
        assertEquals(listOf("https://help.example/products/AIPBrowserDE/help/AIPBrowserDE.html"), opened)
    }
}
