package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.zalrarix.aipbrowserde.gui.screens.BrowserScreen
import de.zalrarix.aipbrowserde.gui.screens.NfLScreen
import de.zalrarix.aipbrowserde.gui.screens.SettingsScreen
import de.zalrarix.aipbrowserde.gui.screens.TripKitScreen
import de.zalrarix.core.logging.logging

private val log = logging()
val HOME_SCREEN: Screen = Screen.BROWSER_SCREEN
/**
 * The history starts with the home screen, and back navigation refills it with the home screen
 * whenever it empties.
 */
private var screenSelectorStack: MutableList<ScreenSelector> = mutableListOf(ScreenSelector(HOME_SCREEN))
val targetScreen: MutableState<ScreenSelector> = mutableStateOf(screenSelectorStack.first())
val onNavSelection: (ScreenSelector) -> Unit = { screenSelector ->
    when (screenSelector) {
        // Reselecting a selector equal to the current one changes neither the history nor the
        // displayed screen.
        targetScreen.value -> {
            // No action needed if the selected screen is already displayed.
        }
        else -> {
            when (screenSelector.selector) {
                // Each of these screens clears the history first, so the stack then holds only
                // this selector and back leads to the home screen.
                Screen.NFL_SCREEN,
                Screen.BROWSER_SCREEN,
                Screen.SETTINGS_SCREEN,
                Screen.TRIPKIT_SCREEN -> screenSelectorStack.clear() // Reset the history
            }
            screenSelectorStack.add(screenSelector)
            log.debug { "onNavSelection (${screenSelectorStack.size}) : $screenSelector" }
            targetScreen.value = screenSelector
        }
    }
}
val onBackSelection: () -> Unit = {
    // Remove the current screen selector from the stack
    screenSelectorStack.removeLastOrNull()

    // We might have removed the last entry from the screen selector stack
    var newScreenSelector: ScreenSelector? = screenSelectorStack.lastOrNull()

    // In case the stack is now empty use the home screen
    if (newScreenSelector == null) {
        log.debug { "onBackSelection was null. Going to home screen." }
        newScreenSelector = ScreenSelector(HOME_SCREEN)
        screenSelectorStack.add(newScreenSelector)
        targetScreen.value = newScreenSelector
    } else {
        // Otherwise we just go back to the previous screen.
        log.debug { "onBackSelection (${screenSelectorStack.size}) : $newScreenSelector" }
        targetScreen.value = newScreenSelector
    }
}

@Composable
fun ScreenDispatcher() {
    when (targetScreen.value.selector) { // Only redraw the screen, when the content of the MutableState<ScreenSelector> changes
        Screen.BROWSER_SCREEN -> BrowserScreen(onNavSelection)
        Screen.TRIPKIT_SCREEN -> TripKitScreen(onNavSelection)
        Screen.SETTINGS_SCREEN -> SettingsScreen(onNavSelection)
        Screen.NFL_SCREEN -> NfLScreen(onNavSelection)
    }
}
