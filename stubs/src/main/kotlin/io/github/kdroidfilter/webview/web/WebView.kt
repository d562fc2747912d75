// Plain stand-in for the Compose web view (io.github.kdroidfilter.webview, not served here; an embedded browser
// engine is not rebuilt): it loads the page it was given and shows its URL and the page's text.
package io.github.kdroidfilter.webview.web

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fleeksoft.ksoup.Ksoup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

class WebViewState(val url: String) {
    var pageText: String? by mutableStateOf(null)
}

class WebViewNavigator

@Composable
fun rememberWebViewState(url: String): WebViewState = remember(url) { WebViewState(url) }

@Composable
fun rememberWebViewNavigator(): WebViewNavigator = remember { WebViewNavigator() }

/**
 * Unlike the library's WebView, which renders the page in a browser engine, this one fetches the
 * URL once, shows only the body's plain text and ignores the navigator.
 */
@Composable
fun WebView(state: WebViewState, modifier: Modifier = Modifier, navigator: WebViewNavigator = rememberWebViewNavigator()) {
    LaunchedEffect(state.url) {
        state.pageText = withContext(Dispatchers.IO) {
            try {
                Ksoup.parse(URI(state.url).toURL().readText(), state.url).body().text()
            } catch (e: Exception) {
                "Could not load the page: ${e.message}"
            }
        }
    }
    Column(modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        Text(state.url, fontWeight = FontWeight.Bold)
        Text(state.pageText ?: "Loading ...", modifier = Modifier.padding(top = 8.dp))
    }
}
