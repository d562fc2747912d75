/*
 * Holds the app-wide navigation state: a stack of screen selectors and an observable target screen
 * that ScreenDispatcher reads to choose which screen composable to show. onNavSelection pushes a
 * selector and publishes it, while onBackSelection pops one and publishes the new top, falling
 * back to the home screen when the stack runs empty. Both handlers share the module-level stack,
 * so after either call its top equals targetScreen.value.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.zalrarix.aipbrowserde.gui.screens.BrowserScreen
import de.zalrarix.aipbrowserde.gui.screens.NfLScreen
import de.zalrarix.aipbrowserde.gui.screens.SettingsScreen
import de.zalrarix.aipbrowserde.gui.screens.TripKitScreen
import de.zalrarix.core.logging.logging

private val logger = logging()

val HOME_SCREEN = Screen.BROWSER_SCREEN
private var screenSelectorStack = mutableListOf(ScreenSelector(HOME_SCREEN))
val targetScreen: MutableState<ScreenSelector> = mutableStateOf(screenSelectorStack.first())

/**
 * Selecting the screen already shown does nothing, so repeated taps don't push duplicates.
 */
val onNavSelection: (ScreenSelector) -> Unit = { screenSelector ->
    if (screenSelector != targetScreen.value) {
        // Top-level screens reset the navigation history.
        when (screenSelector.selector) {
            // These four selectors clear the history before the push, e.g. going from Browser to
            // Settings leaves a stack holding only Settings, so back then falls through to the
            // home screen.
            Screen.BROWSER_SCREEN, Screen.TRIPKIT_SCREEN, Screen.SETTINGS_SCREEN, Screen.NFL_SCREEN -> screenSelectorStack.clear()
        }
        screenSelectorStack.add(screenSelector)
        logger.debug { "onNavSelection (${screenSelectorStack.size}) : $screenSelector" }
        targetScreen.value = screenSelector
    }
}
/**
 * If the stack held one entry or none, the home selector is pushed, so the stack is never left
 * empty.
 */
val onBackSelection: () -> Unit = {
    screenSelectorStack.removeLastOrNull()
    var newScreenSelector = screenSelectorStack.lastOrNull()
    if (newScreenSelector == null) {
        logger.debug { "onBackSelection was null. Going to home screen." }
        newScreenSelector = ScreenSelector(HOME_SCREEN)
        screenSelectorStack.add(newScreenSelector)
        targetScreen.value = newScreenSelector
    } else {
        logger.debug { "onBackSelection (${screenSelectorStack.size}) : $newScreenSelector" }
        targetScreen.value = newScreenSelector
    }
}

@Composable
fun ScreenDispatcher() {
    // Reading targetScreen.value here subscribes this composable, so a change made by either
    // handler recomposes it with the new screen.
    when (targetScreen.value.selector) {
        Screen.BROWSER_SCREEN -> BrowserScreen(
            onNavSelection = onNavSelection
        )
        Screen.TRIPKIT_SCREEN -> TripKitScreen(
            onNavSelection = onNavSelection
        )
        Screen.SETTINGS_SCREEN -> SettingsScreen(
            onNavSelection = onNavSelection
        )
        Screen.NFL_SCREEN -> NfLScreen(
            onNavSelection = onNavSelection
        )
    }

}
