package de.zalrarix.aipbrowserde.gui.screens.common

/**
 * Lists the app's screens, each paired with a fixed title string.
 */
enum class Screen(val title: String) {
    BROWSER_SCREEN("AIP Browser"),
    TRIPKIT_SCREEN("Trip-Kit"),
    SETTINGS_SCREEN("Settings"),
    NFL_SCREEN("Nachrichten für Luftfahrer")
}
