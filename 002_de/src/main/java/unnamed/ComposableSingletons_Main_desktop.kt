package unnamed

import androidx.compose.runtime.Composable

import de.zalrarix.aipbrowserde.gui.App

/**
 * Root composable of the app, always passed the shared ModelBridge instance.
 */
val appContent: @Composable (() -> Unit) = {
    App(ModelBridge)
}
