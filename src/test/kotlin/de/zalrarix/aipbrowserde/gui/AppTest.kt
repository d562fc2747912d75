/*
 * Drives the root App composable against a StandInEnvironment serving the AIP, OpenData and app
 * URLs. ModelBridge is initialized and configured as at program start. App gets a
 * ModelLifecycleControl that counts start and stop calls before passing them to ModelBridge, and
 * the test walks the screen buttons. Koin is stopped and the environment closed in finally, even
 * when an assertion fails.
 */
package de.zalrarix.aipbrowserde.gui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.koin.core.context.stopKoin
import de.zalrarix.aipbrowserde.StandInEnvironment
import unnamed.ModelBridge
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @Test
    fun `the root composable starts the models, opens on the browser screen, switches screens and stops the models`() {
        val root = createTempDirectory("aip-app-test").toFile()
        // Only these three URL properties point at the local server; the other URLs keep their
        // ServerUrls defaults.
        val environment = StandInEnvironment(root, "aipUrl", "openDataUrl", "appUrl")
        try {
            // The program's own start: arguments, Koin modules, storage root, model configuration.
            ModelBridge.initialize(arrayOf("--altRootDir", File(root, "root").path, "--logToFile", "false"))
            ModelBridge.configure()
            // Counted so the test can show App calls start once after its first composition and
            // stop once when its content is disposed.
            var starts = 0
            var stops = 0
            runComposeUiTest {
                setContent {
                    App(object : ModelLifecycleControl {
                        override fun start() { starts++; ModelBridge.start() }
                        override fun stop() { stops++; ModelBridge.stop() }
                    })
                }
                waitForIdle()
                assertEquals(1, starts)
                onNodeWithContentDescription("Go to browser screen.").assertIsSelected()
                // Settings stays disabled until the terms are accepted and the AIP model is
                // initialized, which the 20 s wait below waits for.
                onNodeWithContentDescription("Go to settings screen.").assertIsNotEnabled()

                // The app data arrive, the terms are shown; accepting them initializes the AIP model.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Accept terms of use")).fetchSemanticsNodes().isNotEmpty() }
                // Accepting the terms starts the AIP model's initialization, which is why settings
                // only becomes enabled after it.
                onNodeWithText("Accept terms of use").performClick()
                waitUntil(timeoutMillis = 20_000) {
                    onAllNodes(hasContentDescription("Go to settings screen.") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
                }
                // Trip-kit is enabled by the same initialization that enables settings.
                onNodeWithContentDescription("Go to trip-kit screen.").assertIsEnabled()

                onNodeWithContentDescription("Go to settings screen.").performClick()
                onNodeWithContentDescription("Go to settings screen.").assertIsSelected()
                onNodeWithText("Select the AIP variant").assertExists()

                // The content description must match the app's text exactly, character for
                // character.
                onNodeWithContentDescription("Go to 'Nachrichten für Luftfahrer' sreen.").performClick()
                onNodeWithContentDescription("Go to 'Nachrichten für Luftfahrer' sreen.").assertIsSelected()

                onNodeWithContentDescription("Go to browser screen.").performClick()
                onNodeWithContentDescription("Go to browser screen.").assertIsSelected()
            }
            // Checked after runComposeUiTest returns, because stop is called when the composition
            // is disposed.
            assertEquals(1, stops)
        } finally {
            // Koin, started by ModelBridge.initialize, is stopped so a later test can start its
            // own modules.
            stopKoin()
            environment.close()
        }
    }
}
