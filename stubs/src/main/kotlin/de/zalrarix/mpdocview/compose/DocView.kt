// A plain stand-in for the maker's rendering engine de.zalrarix.mpdocview: shows a PainterDocument in a Compose Canvas.
package de.zalrarix.mpdocview.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import de.zalrarix.mpdocview.core.MoveHandler

/**
 * Draws the document's painter with the document's scale and offset, then [drawOverlay] in the same painter pixel
 * coordinates. Each drag step goes to [moveHandler] first; a step it does not take pans the document.
 */
@Composable
fun DocView(
    document: PainterDocument,
    moveHandler: MoveHandler? = null,
    drawOverlay: (DrawScope.() -> Unit)? = null,
) {
    Canvas(
        Modifier.fillMaxSize().clipToBounds().pointerInput(document, moveHandler) {
            var gestureId = 0
            detectDragGestures(onDragStart = { gestureId++ }) { change, dragAmount ->
                change.consume()
                val (scale, offset) = document.transform()
                val painterPosition = (change.position - offset) / scale
                val moved = moveHandler?.onMove?.invoke(
                    change.position.x, change.position.y, painterPosition.x, painterPosition.y, gestureId
                ) ?: false
                if (!moved) document.pan(dragAmount)
            }
        }
    ) {
        document.viewSize = size
        val painter = document.painter ?: return@Canvas
        val (scale, offset) = document.transform()
        translate(offset.x, offset.y) {
            scale(scale, scale, Offset.Zero) {
                with(painter) { draw(intrinsicSize) }
                drawOverlay?.invoke(this)
            }
        }
    }
}
