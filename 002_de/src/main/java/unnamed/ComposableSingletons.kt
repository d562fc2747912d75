/*
 * Builds the Compose desktop entry content: applicationContent opens one 1200 by 800 dp window
 * that exits the application on close, and, where the platform supports it, routes the system
 * Preferences action to the settings screen through the shared targetScreen state. windowContent
 * fills that window, optionally letting content run under a transparent macOS title bar, then
 * shows MainView with a callback that retitles the window.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import de.zalrarix.aipbrowserde.hideTitleBar
import java.awt.Desktop
import java.awt.desktop.PreferencesHandler

@Suppress("UNUSED_EXPRESSION", "ObjectPropertyName", "FunctionName")
internal object ComposableSingletons {
  /**
   * The callback prefixes each message with the app name, so "Home" yields the title "<appName> -
   * Home".
   */
  val windowContent: @Composable FrameWindowScope.() -> Unit = {
    if (hideTitleBar) {
      // Let the content extend into the (transparent) macOS title bar
      val rootpane = window.getRootPane()
      rootpane.putClientProperty("apple.awt.fullWindowContent", true)
      rootpane.putClientProperty("apple.awt.transparentTitleBar", true)
      // Hides the title text so only the content shows in the bar.
      rootpane.putClientProperty("apple.awt.windowTitleVisible", false)
    }
    val titleMessage: (String) -> Unit = { message ->
      window.setTitle(ModelBridge.appName() + " - " + message)
    }
    MainView(titleMessage)
  }
  val applicationContent: @Composable ApplicationScope.() -> Unit = {
    val windowState = rememberWindowState(size = DpSize(1200.dp, 800.dp))
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
      // remember keeps one handler object across recompositions, though it is still passed to
      // setPreferencesHandler on each one.
      Desktop.getDesktop().setPreferencesHandler(remember {
        PreferencesHandler {
          // The platform menu action reaches the UI only by writing this shared state.
          targetScreen.value = ScreenSelector(Screen.SETTINGS_SCREEN)
        }
      })
    }
    val title = ModelBridge.appName()
    val icon = ModelBridge.appIconPainter()
    val onCloseRequest = this::exitApplication
    Window(onCloseRequest, windowState, title = title, icon = icon, content = windowContent)
  }
}
