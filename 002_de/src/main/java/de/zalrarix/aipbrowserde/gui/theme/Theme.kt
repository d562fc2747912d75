/*
 * Builds the Material light palette from the Color.kt constants and provides two StylingHints
 * presets, touch-first and pointer-first. stylingHints picks one of them by a flag.
 */
package de.zalrarix.aipbrowserde.gui.theme

import androidx.compose.material.Colors
import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Any Colors slot not named here keeps its lightColors default.
 */
val lightColorPalette: Colors = lightColors(
    primary = primaryColor,
    primaryVariant = primaryDarkColor,
    secondary = secondaryColor,
    secondaryVariant = secondaryDarkColor,
    background = primaryExtraLightColor,
    surface = primaryUltraLightColor,
    error = Color.Red,
    onPrimary = primaryUltraLightColor,
    onSecondary = secondaryUltraLightColor,
    onBackground = primaryDarkColor,
    onSurface = primaryDarkColor,
)

// Touch-first sizing
val touchOptimizedStylingHints = StylingHints(
    optimizeForTouchDevice = true,
    navBarSize = 48,
    defaultButtonPadding = 0.dp,
)

// Pointer-first sizing
val pointerOptimizedStylingHints = StylingHints()

/**
 * Returns one of the two shared preset instances, so every call with the same flag yields the same
 * object.
 */
fun stylingHints(optimizeForTouchDevice: Boolean): StylingHints =
    if (optimizeForTouchDevice) touchOptimizedStylingHints else pointerOptimizedStylingHints
