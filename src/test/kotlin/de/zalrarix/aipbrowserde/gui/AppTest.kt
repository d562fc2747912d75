package de.zalrarix.aipbrowserde.gui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import unnamed.ModelBridge
import java.util.Locale
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @Test
    fun `the root composable starts the models, opens on the browser screen and switches screens`() = runComposeUiTest {
        val root = createTempDirectory("aip-app-test").toFile()
        val locale = Locale.getDefault()
        // The program's own start: arguments, Koin modules, storage root, model configuration.
        ModelBridge.initialize(arrayOf("--altRootDir", root.absolutePath, "--logToFile", "false"))
        ModelBridge.configure()
        try {
            var starts = 0
            setContent {
                App(object : ModelLifecycleControl {
                    override fun start() { starts++ }
                    override fun stop() {}
                })
            }
            waitForIdle()
            assertEquals(1, starts)
            onNodeWithContentDescription("Go to browser screen.").assertIsSelected()

            // Without a server the initialization ends with an error message, and the database is idle again.
            GlobalContext.get().get<AIPModel>().initialize(false)
            // The trip-kit screen needs the AIP's chapters in the database, which this offline start does not get.
            onNodeWithContentDescription("Go to trip-kit screen.").assertIsEnabled()

            onNodeWithContentDescription("Go to settings screen.").performClick()
            onNodeWithContentDescription("Go to settings screen.").assertIsSelected()

            onNodeWithContentDescription("Go to 'Nachrichten für Luftfahrer' sreen.").performClick()
            onNodeWithText("https://nfl.dfs.de/basic/scripts/stub/startApplication.php").assertExists()

            onNodeWithContentDescription("Go to browser screen.").performClick()
            onNodeWithContentDescription("Go to browser screen.").assertIsSelected()
        } finally {
            stopKoin()
            Locale.setDefault(locale)
        }
    }
}
