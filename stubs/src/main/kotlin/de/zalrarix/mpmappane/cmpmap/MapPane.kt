// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: shows a VCMapPane in a Compose Canvas.
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcmap.map.VCMapPane

/**
 * Draws the layers of [mapPane] in the order they were added. Clicks and drag steps go to the layers' event handlers;
 * a drag step none of them takes pans the map. [screenResolution] is the display's pixels per inch.
 */
@Composable
fun MapPane(renderer: CmpGraphics, mapPane: VCMapPane, screenResolution: Double) {
    val mapState by mapPane.mapState.collectAsState()
    val mapContent by mapPane.mapContentState.collectAsState()
    val redraws by mapPane.redraws.collectAsState()
    var size by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(mapPane, size, screenResolution) {
        mapPane.setDisplay(size.width, size.height, screenResolution)
    }
    Canvas(
        Modifier.fillMaxSize().clipToBounds().onSizeChanged { size = it }
            .pointerInput(mapPane) {
                detectTapGestures { mapPane.select(it.x.toDouble(), it.y.toDouble()) }
            }
            .pointerInput(mapPane) {
                var dragId = 0L
                detectDragGestures(onDragStart = { dragId++ }) { change, dragAmount ->
                    change.consume()
                    val x = change.position.x.toDouble()
                    val y = change.position.y.toDouble()
                    if (!mapPane.move(x, y, dragAmount.x.toDouble(), dragAmount.y.toDouble(), dragId)) {
                        mapPane.pan(dragAmount.x.toDouble(), dragAmount.y.toDouble())
                    }
                }
            }
    ) {
        redraws.let { }
        mapContent.layers.values.forEach { it.render(VCDrawScope(this, mapState.viewport)) }
    }
}
