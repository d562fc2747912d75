/*
 * Shows caller content in a fixed-size, white, rounded box with a dark border, centred in a popup
 * above the current screen. The corner radius comes from styling hints that depend on whether the
 * app model's state names a touch device as primary.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import org.koin.compose.koinInject

@Composable
fun PopupOverlay(size: DpSize, content: @Composable () -> Unit) {
    val appModel: AppModel = koinInject()
    // Collecting the state flow recomposes the overlay when the primary device changes, which
    // changes the corner size.
    val appModelState by appModel.appModelState.collectAsState()

    val stylingHints = stylingHints(optimizeForTouchDevice = appModelState.primaryDevice == PrimaryDevice.TOUCH)

    // The popup takes no focus and ignores back presses and outside clicks, so it stays until the
    // caller stops composing it.
    Popup(
        alignment = Alignment.Center,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        val shape = RoundedCornerShape(size = stylingHints.cornerSize.dp)
        // Clipping before the background keeps the white fill inside the rounded corners, and the
        // border reuses the same shape so outline and fill line up.
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(color = Color.White)
                .border(width = 1.dp, color = primaryDarkColor, shape = shape),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
