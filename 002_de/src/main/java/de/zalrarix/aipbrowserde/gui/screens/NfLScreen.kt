/*
 * Shows a full-screen web view inside the shared screen frame, starting at the NfL
 * start-application script on the server named in ServerUrls.nfl.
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

/**
 * A getter rather than a stored value, so each read rebuilds the address from the current
 * ServerUrls.nfl.
 */
private val nflUrl get() = "${de.zalrarix.aipbrowserde.ServerUrls.nfl}/basic/scripts/stub/startApplication.php"

@Composable
fun NfLScreen(onNavSelection: (ScreenSelector)->Unit) {
    // Web view state remembered across recompositions, with the NfL address as its start page.
    val state = rememberWebViewState(
        url = nflUrl
    )

    ScreenFrame(Screen.NFL_SCREEN, onNavSelection, null) {
        WebView(
            state,
            modifier = Modifier.fillMaxSize(),
            navigator = rememberWebViewNavigator()
        )
    }
}
