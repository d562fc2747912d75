/*
 * Holds the app's current screen as Compose state, backed by a module-level selector stack. A
 * selection that changes the screen replaces the whole stack with the chosen selector. Back pops
 * the top entry and falls back to the home screen once the stack is empty. ScreenDispatcher reads
 * targetScreen and composes the matching screen. It passes onNavSelection down so each screen can
 * start further navigation.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import de.zalrarix.aipbrowserde.gui.screens.BrowserScreen
import de.zalrarix.aipbrowserde.gui.screens.NfLScreen
import de.zalrarix.aipbrowserde.gui.screens.SettingsScreen
import de.zalrarix.aipbrowserde.gui.screens.TripKitScreen
import de.zalrarix.core.logging.logging

private val log = logging()

val HOME_SCREEN = Screen.BROWSER_SCREEN
private var screenSelectorStack = mutableListOf(ScreenSelector(HOME_SCREEN))
val targetScreen = mutableStateOf(screenSelectorStack.first())

val onNavSelection: (nextSelector: ScreenSelector) -> Unit = { screenSelector ->
    if (screenSelector != targetScreen.value) {
        when (screenSelector.selector) {
            Screen.BROWSER_SCREEN,
            Screen.TRIPKIT_SCREEN,
            Screen.SETTINGS_SCREEN,
            Screen.NFL_SCREEN -> {
                screenSelectorStack.run {
                    clear()
                    add(screenSelector)
                    log.debug { "onNavSelection ($size) : $screenSelector" }
                }
                targetScreen.value = screenSelector
            }
        }
    }
}

/**
 * Navigation always leaves exactly one entry on the stack, so back always empties it and lands
 * home. For example, back from settings removes that entry and pushes a fresh home selector.
 */
val onBackSelection: () -> Unit = {
    screenSelectorStack.removeLastOrNull()
    val newScreenSelector: ScreenSelector? = screenSelectorStack.lastOrNull()
    if (newScreenSelector == null) {
        log.debug { "onBackSelection was null. Going to home screen." }
        ScreenSelector(HOME_SCREEN).let {
            screenSelectorStack.add(it)
            targetScreen.value = it
        }
    } else {
        log.debug { "onBackSelection (${screenSelectorStack.size}) : $newScreenSelector" }
        targetScreen.value = newScreenSelector
    }
}

@Composable
fun ScreenDispatcher() {
    // Reading targetScreen.value here subscribes the dispatcher, so each write to it recomposes
    // this function and switches screens.
    when (targetScreen.value.selector) {
        Screen.BROWSER_SCREEN -> BrowserScreen(
            onNavSelection = onNavSelection,
        )

        Screen.TRIPKIT_SCREEN -> TripKitScreen(
            onNavSelection = onNavSelection,
        )

        Screen.SETTINGS_SCREEN -> SettingsScreen(
            onNavSelection = onNavSelection,
        )

        Screen.NFL_SCREEN -> NfLScreen(
            onNavSelection = onNavSelection,
        )
    }
}
