/*
 * Pairs a target screen with optional arguments, empty by default.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

data class ScreenSelector(
    val selector: Screen,
    val arguments: List<Any> = emptyList()
)
