package de.zalrarix.aipbrowserde.gui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Hints that help composables choose the right sizing
 * for a touch-optimized or a pointer-optimized UI.
 */
data class StylingHints(
    /**
     * When true, UI is tuned for touch interaction.
     * When false, UI is pointer-optimized.
     */
    val optimizeForTouchDevice: Boolean = false,

    /**
     * Defaults for the navigation bar.
     */
    val navBarSize: Int = 40,
    val cornerSize: Int = 5,

    /**
     * Default padding (in dp) for buttons.
     */
    val defaultButtonPadding: Dp = 5.dp,
)
