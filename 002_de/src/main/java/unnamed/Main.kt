package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import de.zalrarix.aipbrowserde.hideTitleBar
import de.zalrarix.aipbrowserde.isMac
import de.zalrarix.aipbrowserde.gui.screens.UpdateView
import de.zalrarix.aipbrowserde.gui.screens.updater
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import de.zalrarix.core.logging.logging
import io.github.kdroidfilter.nucleus.core.runtime.SingleInstanceManager
import io.github.kdroidfilter.nucleus.updater.UpdateResult

import java.awt.Desktop
import java.awt.desktop.PreferencesHandler

import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {

    // On macOS let the application follow the system appearance.
    if (isMac()) System.setProperty("apple.awt.application.appearance", "system")

    // Created before the single-instance check so the restore callback can set it; being Compose
    // state, flipping it recomposes the window content.
    val restoreRequested = mutableStateOf(false)

    // Verify single instance rule

    val isSingle = try {
        SingleInstanceManager.isSingleInstance(
            {},
            {
                // When a restore request is received, bring this instance's
                // window to front via restoreRequested flag.
                restoreRequested.value = true
            }
        )
    } catch (e: Throwable) {
        // If the single-instance check fails, still start the app so it remains usable.
        e.printStackTrace(System.err)
        // A failed check counts as single instance, so startup continues.
        true
    }

    if (!isSingle) {

        // A second instance exits with status 0 after the check has handed off to the running one.
        System.exit(0)

    } else {

        // continue with the application startup ... 

        // "--no-sandbox" is removed so ModelBridge never receives it.
        ModelBridge.initialize(args.filter { it != "--no-sandbox" }.toTypedArray())

        val logger = logging()

        logger.info { "AIP Browser DE checking for updates ..." }

        // Perform automatic update check before showing the main UI.
        // The check is tried up to three times while it ends with an error.
        val updateResult = runBlocking {
            // Attempt counter: the loop runs for 1, 2 and 3, so at most three checks.
            var poll: Int = 1
            // Always assigned, because the loop body runs at least once.
            lateinit var result: UpdateResult
            while (poll < 4) {
                result = updater.checkForUpdates()
                if (result !is UpdateResult.Error) break
                poll++
            }

            // log the update result
            when (result) {
                is UpdateResult.Available -> logger.info { "AIP Browser DE update result: ${result.info}" }
                is UpdateResult.Error -> logger.info { "AIP Browser DE update result: ${result.exception}" }
                is UpdateResult.NotAvailable -> logger.info { "AIP Browser DE update result: No updates available." }
            }

            // This may still be an Error after three attempts; an Error is treated like no update
            // below.
            result
        }

        // Only Available blocks normal startup; Error and NotAvailable both proceed.
        val updateNeeded = updateResult is UpdateResult.Available

        logger.info { "AIP Browser DE checking for updates: ${if (updateNeeded) "Update needed" else "No update needed."}" }

        // Runs before runInBatchMode is read, which picks between the window and the batch run.
        ModelBridge.configure()

        if (!ModelBridge.runInBatchMode) {

            application {

                // Set up window state based on whether an update is needed.
                // Update dialog is smaller.
                val windowState = if (updateNeeded) {
                    rememberWindowState(
                        position = WindowPosition.Aligned(Alignment.Center),
                        size = DpSize(640.dp, 480.dp)
                    )
                } else {
                    rememberWindowState(
                        position = WindowPosition.Aligned(Alignment.Center),
                        size = DpSize(1200.dp, 800.dp)
                    )
                }

                // Only registered where the platform offers a Preferences menu entry.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
                    // remember keeps one handler instance across recompositions instead of
                    // building a new one each time.
                    Desktop.getDesktop().setPreferencesHandler(remember {
                        PreferencesHandler {
                            // Set the target screen to Settings when preferences are opened
                            targetScreen.value = ScreenSelector(Screen.SETTINGS_SCREEN)
                        }
                    })
                }

                Window(
                    onCloseRequest = ::exitApplication,
                    state = windowState,
                    title = ModelBridge.appName(),
                    icon = ModelBridge.appIconPainter(),
                    content = {
                        // Bring to front if another instance tried to launch and placed the restore request.
                        if (restoreRequested.value) {
                            // Raise the window once per request.
                            window.toFront()
                            window.requestFocus()
                            // Reset so later recompositions do not raise the window again.
                            restoreRequested.value = false
                        }
                        if (hideTitleBar) {
                            // Transparent title bar on macOS that lets the app content extend under it.
                            window.rootPane.run {
                                putClientProperty("apple.awt.fullWindowContent", true)
                                putClientProperty("apple.awt.transparentTitleBar", true)
                                putClientProperty("apple.awt.windowTitleVisible", false)
                            }
                        }
                        if (updateNeeded) {
                            // If an update is available, show the update view.
                            UpdateView(updater, updateResult)
                        } else {
                            // If no update is available, show the main view.
                            MainView({ m: String -> window.title = "${ModelBridge.appName()} - $m" })
                        }
                    }
                )
            }

        } else {

            // In batch mode an available update stops the run with an error exit code before any
            // jobs execute.
            val exitCode = if (updateResult is UpdateResult.Available) {
                logging().error { "A mandatory software update to version ${updateResult.info.version}, released on ${updateResult.info.releaseDate} is available and needs to be installed before you can proceed." }
                -1
            } else {
                ModelBridge.start()
                val noErrors = ModelBridge.executeBatchJobs()
                ModelBridge.stop()
                // Any failed batch job gives an exit code of -1.
                if (noErrors) 0 else -1
            }

            // ensure that JVM exits
            System.exit(exitCode)
        }
    }
}
