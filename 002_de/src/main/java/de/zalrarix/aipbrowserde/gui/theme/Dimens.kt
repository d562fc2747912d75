package de.zalrarix.aipbrowserde.gui.theme

import androidx.compose.ui.unit.dp

/**
 * Shared paddings of the settings lists.
 */
object Dimens {
    val paddingSmall = 5.dp
    val paddingMedium = 10.dp
}
