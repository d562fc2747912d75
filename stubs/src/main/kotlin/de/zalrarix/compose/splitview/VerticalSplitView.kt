// A replacement for the maker's de.zalrarix.compose library: two panes side by side with a draggable divider.
package de.zalrarix.compose.splitview

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import kotlin.math.max

/**
 * [content1] left and [content2] right of a divider that the user drags; each pane keeps its minimum width while
 * there is room. The left pane starts at [initialSplitPosition] of the width. The divider is shaded from
 * [startColor] over [middleColor] to [endColor]; [handleTouchEvents] makes it wide enough for a finger.
 */
@Composable
fun VerticalSplitView(
    minWidth1: Dp,
    minWidth2: Dp,
    content1: @Composable () -> Unit,
    content2: @Composable () -> Unit,
    initialSplitPosition: Float,
    startColor: Color,
    middleColor: Color,
    endColor: Color,
    handleTouchEvents: Boolean,
) {
    var splitPosition by remember { mutableStateOf(initialSplitPosition) }
    val dividerWidth = if (handleTouchEvents) 16.dp else 6.dp
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val available = max(constraints.maxWidth - with(density) { dividerWidth.toPx() }, 1f)
        val minPx1 = with(density) { minWidth1.toPx() }
        val maxPx1 = max(minPx1, available - with(density) { minWidth2.toPx() })
        val width1 = (splitPosition * available).coerceIn(minPx1, maxPx1)
        val dragState = rememberDraggableState { delta ->
            splitPosition = (width1 + delta).coerceIn(minPx1, maxPx1) / available
        }
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.width(with(density) { width1.toDp() }).fillMaxHeight()) { content1() }
            Box(
                Modifier.width(dividerWidth).fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(startColor, middleColor, endColor)))
                    .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                    .draggable(dragState, Orientation.Horizontal)
            )
            Box(Modifier.weight(1f).fillMaxHeight()) { content2() }
        }
    }
}
