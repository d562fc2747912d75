package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The Shifter composable, a row of arrow buttons that call onShift
// with a direction, enabled by the enabled flag.
@Composable
private fun Shifter(
    enabled: Boolean,
    onShift: (Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Three columns stack the up and down buttons in the middle, between left and right, forming a
    // cross-shaped pad.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column {
            // onShift receives (horizontal, vertical) steps; each button sends a single unit step
            // on one axis and zero on the other.
            IconButton(
                onClick = { onShift(-1, 0) },
                enabled = enabled
            ) {
                Icon(Icons.Filled.ArrowBack, "ShiftLeft")
            }
        }

        Column {
            // Up sends a negative vertical step and down a positive one, matching Compose
            // coordinates where y grows downward.
            IconButton(
                onClick = { onShift(0, -1) },
                enabled = enabled,
            ) {
                Icon(Icons.Filled.KeyboardArrowUp, "ShiftUp")
            }

            IconButton(
                onClick = { onShift(0, 1) },
                enabled = enabled,
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, "ShiftDown")
            }
        }

        Column {
            IconButton(
                onClick = { onShift(1, 0) },
                enabled = enabled,
            ) {
                Icon(Icons.Filled.ArrowForward, "ShiftRight")
            }
        }
    }
}
