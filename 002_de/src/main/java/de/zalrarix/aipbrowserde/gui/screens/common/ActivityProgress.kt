package de.zalrarix.aipbrowserde.gui.screens.common

/**
 * Class representing the progress of an activity as a counter and a text.
 */
data class ActivityProgress(val counter: Int, val text: String)
