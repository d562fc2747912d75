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

import kotlinx.coroutines.runBlocking

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // This is set first, before any window is created.
    if (isMac()) System.setProperty("apple.awt.application.appearance", "system")

     // Check if another instance is already running; if so, focus it and exit.
    val restoreRequested = mutableStateOf(false)
    // Any failure in the check is treated as "single instance" (true), so startup goes on.
    val singleInstance = try {
        SingleInstanceManager.isSingleInstance(
            onRestoreRequest = { },
            onFocusRequest = { restoreRequested.value = true },
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        true // If single instance enforcement fails, let this instance continue.
    }

    if (!singleInstance) {
        System.exit(0)
        return
    }

    // "--no-sandbox" is removed so ModelBridge never receives it.
    ModelBridge.initialize(args.filter { it != "--no-sandbox" }.toTypedArray())

    val log = logging()

    // We check che updater status first for all application modes - batch or GUI - to make sure both are also up-to-date.
    log.info { "AIP Browser DE checking for updates ..." }
    val updateResult = runBlocking {
        // Make at most 3 update checking attempts - should we get an Error.
        var result = updater.checkForUpdates()
        var attempt = 1
        // The loop ends at the first result that is not an Error, so there are at most three
        // checks. If all three fail, the result stays an Error.
        while (attempt < 3 && result is UpdateResult.Error) {
            attempt++
            result = updater.checkForUpdates()
        }
        when (result) {
            is UpdateResult.NotAvailable -> log.info { "AIP Browser DE update result: No updates available." }
            is UpdateResult.Available -> log.info { "AIP Browser DE update result: ${result.info}" }
            is UpdateResult.Error -> log.info { "AIP Browser DE update result: ${result.exception}" }
        }
        result
    }
    // Only an Available result counts. An Error after all retries is treated as "no update", so a
    // failed check never blocks startup.
    val isUpdateNeeded = updateResult is UpdateResult.Available
    log.info { "AIP Browser DE checking for updates: ${if (isUpdateNeeded) "Update needed" else "No update needed."}" }

    // After the updater step, further initialize the model:
    ModelBridge.configure()

    if (ModelBridge.runInBatchMode) {

        // Batch mode cannot show the update screen, so an available update ends the run with -1
        // before ModelBridge.start().
        if (updateResult is UpdateResult.Available) {
            logging().error { "A mandatory software update to version ${updateResult.info.version}, released on ${updateResult.info.releaseDate} is available and needs to be installed before you can proceed." }
            exitProcess(-1)
        }

        ModelBridge.start()
        val batchModeStatus = ModelBridge.executeBatchJobs()
        ModelBridge.stop()
        // Exit status is 0 only when all batch jobs report success.
        exitProcess(if (batchModeStatus) 0 else -1)
    } else {
        application {
            // While an update is pending the window only hosts UpdateView, so it opens at 640x480
            // instead of 1200x800.
            val windowState = if (isUpdateNeeded) {
                rememberWindowState(
                    position = WindowPosition(Alignment.Center),
                    size = DpSize(640.dp, 480.dp),
                )
            } else {
                rememberWindowState(
                    position = WindowPosition(Alignment.Center),
                    size = DpSize(1200.dp, 800.dp),
                )
            };

            // Register macOS Preferences handler (Application menu > AIP Browser DE > Settings…)
            // so the native menu item navigates to our in-app Settings screen.
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.APP_PREFERENCES)) {
                val desktop = java.awt.Desktop.getDesktop()
                // remember keeps one handler instance across recompositions, even though it is
                // registered again on each pass.
                val handler = remember {
                    java.awt.desktop.PreferencesHandler {
                        targetScreen.value = ScreenSelector(Screen.SETTINGS_SCREEN)
                    }
                }
                desktop.setPreferencesHandler(handler)
            }

            Window(
                // if the user performed a window closing event, then call exitApplication() on a Compose for Desktop Application instance to terminate the program
                onCloseRequest = ::exitApplication,
                state = windowState,
                title = ModelBridge.appName(),
                icon = ModelBridge.appIconPainter(),
            ) {
                // When a second instance was launched, bring this window to front.
                if (restoreRequested.value) {
                    window.apply {
                        toFront()
                        requestFocus()
                    }
                    // Resetting the flag lets a later focus request from another instance set it
                    // to true again and bring the window forward once more.
                    restoreRequested.value = false
                }
                // If the platform is Mac and we need a hidden title bar, then do so:
                if (hideTitleBar) {
                    window.rootPane.apply {
                        putClientProperty("apple.awt.fullWindowContent", true)
                        putClientProperty("apple.awt.transparentTitleBar", true)
                        putClientProperty("apple.awt.windowTitleVisible", false)
                    }
                }
                // The main GUI content goes here
                if (isUpdateNeeded) {
                    UpdateView(updater= updater, updateResult= updateResult)
                } else {
                    MainView(
                        onTitleChange = { m: String -> window.title = "${ModelBridge.appName()} - ${m}" }
                    )
                }
            }
        }
    }
}
