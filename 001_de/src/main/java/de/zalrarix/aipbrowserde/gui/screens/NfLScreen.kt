/*
 * Shows one full-screen web view inside the shared screen frame, loading a fixed start address,
 * and passes the navigation callback to the frame. The web view state is remembered, so
 * recomposition keeps the loaded page instead of starting it again.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import io.github.kdroidfilter.webview.web.WebView
import io.github.kdroidfilter.webview.web.rememberWebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewState

private val nflUrl = "https://nfl.dfs.de/basic/scripts/stub/startApplication.php"

@Composable
fun NfLScreen(onNavSelection: (ScreenSelector) -> Unit) {
    val webViewState = rememberWebViewState(nflUrl)
    ScreenFrame(Screen.NFL_SCREEN, onNavSelection, null) {
        WebView(
            state = webViewState,
            modifier = Modifier.fillMaxSize(),
            navigator = rememberWebViewNavigator()
        )
    }
}
