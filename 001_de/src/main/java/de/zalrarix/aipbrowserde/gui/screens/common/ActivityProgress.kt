/*
 * Immutable pair of a counter value and its display text.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

data class ActivityProgress(
    val counter: Int,
    val text: String,
)
