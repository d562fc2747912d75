package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.runSkikoComposeUiTest
import de.zalrarix.aipbrowserde.gui.App
import de.zalrarix.aipbrowserde.gui.ModelLifecycleControl
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin
import stubs.server.StandInServer
import unnamed.ModelBridgeImpl
import java.io.File
import java.util.Locale
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class TripKitJobsTest {
    @TempDir
    lateinit var dir: File

    private val server = StandInServer.start(File("stubs/server-data"))
    private val home = System.getProperty("user.home")
    private val locale = Locale.getDefault()
    private val urls = mapOf("aipUrl" to "", "openDataUrl" to "/OpenData/AIPBrowserDE/V2", "appUrl" to "/products/AIPBrowserDE")
    private val bridge = ModelBridgeImpl()

    @BeforeEach
    fun setUp() {
        System.setProperty("user.home", dir.path)
        urls.forEach { (name, path) -> System.setProperty("aipbrowserde.$name", server.baseUrl + path) }
        bridge.initialize(arrayOf("--altRootDir", File(dir, "root").path, "--logToFile", "false"))
        bridge.configure()
        // A new start of the program (in a new JVM) opens on the browser screen and shows the terms again.
        targetScreen.value = ScreenSelector(Screen.BROWSER_SCREEN)
        @Suppress("UNCHECKED_CAST")
        (Class.forName("de.zalrarix.aipbrowserde.gui.screens.BrowserScreenKt").getDeclaredField("showLegalContract\$delegate")
            .apply { isAccessible = true }.get(null) as MutableState<Boolean>).value = true
    }

    @AfterEach
    fun tearDown() {
        stopKoin()
        server.stop()
        urls.keys.forEach { System.clearProperty("aipbrowserde.$it") }
        System.setProperty("user.home", home)
        Locale.setDefault(locale)
    }

    private fun tripKitScreen(block: ComposeUiTest.() -> Unit) = runSkikoComposeUiTest(Size(1400f, 1600f)) {
        setContent {
            App(object : ModelLifecycleControl {
                override fun start() = bridge.start()
                override fun stop() = bridge.stop()
            })
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Accept terms of use")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Accept terms of use").performClick()
        waitUntil(timeoutMillis = 20_000) {
            onAllNodes(hasContentDescription("Go to trip-kit screen.") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        onNodeWithContentDescription("Go to trip-kit screen.").performClick()
        waitForIdle()
        block()
    }

    private val export get() = File(dir, "AIPBrowserDE-Export")

    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        waitForIdle()
    }

    private fun ComposeUiTest.until(condition: () -> Boolean) = waitUntil(timeoutMillis = 30_000) { condition() }

    private fun ComposeUiTest.shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `the quick trip-kit for the default target writes the native layout and its zip`() = tripKitScreen {
        click("Mid-West")
        onAllNodesWithText("Export")[0].performClick()
        val kit = File(export, "AIP VFR Germany - Enroute Flight Navigation")
        until { File(export, "${kit.name}.zip").isFile }
        println(kit.walk().toList())
    }

    @Test
    fun `the quick trip-kit for ForeFlight writes the content pack`() = tripKitScreen {
        click("Enroute Flight Navigation")
        click("ForeFlight")
        click("Mid-West")
        onAllNodesWithText("Export")[0].performClick()
        val kit = File(export, "AIP VFR Germany - ForeFlight")
        until { File(export, "${kit.name}.zip").isFile }
        println(kit.walk().toList())
    }
}
