// A plain stand-in for the maker's rendering engine de.zalrarix.mpdocview: the painter a DocView shows, with its zoom.
package de.zalrarix.mpdocview.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.painter.Painter
import kotlin.math.min

/**
 * The painter is drawn at [scale] with its top left corner at [offset] (view pixels). While auto-fit is on, scale and
 * offset are the ones that fit the whole painter into the view, centred. Zooming or panning ends auto-fit.
 */
class PainterDocument {
    var painter: Painter? by mutableStateOf(null)

    private var maxScale = Double.MAX_VALUE
    private var autoFit by mutableStateOf(false)
    private var scale by mutableStateOf(1f)
    private var offset by mutableStateOf(Offset.Zero)

    /** Set by the DocView on each draw. */
    internal var viewSize = Size.Zero

    fun setMaxScale(maxScale: Double) {
        this.maxScale = maxScale
    }

    fun enableAutoFit() {
        autoFit = true
    }

    fun zoomIn() = zoom(1.25f)

    fun zoomOut() = zoom(1f / 1.25f)

    /** Scale and offset the painter is drawn with now. */
    internal fun transform(): Pair<Float, Offset> {
        val painterSize = painter?.intrinsicSize
        if (!autoFit || painterSize == null || painterSize.isUnspecified || painterSize.minDimension <= 0f) {
            return scale to offset
        }
        val fitScale = min(min(viewSize.width / painterSize.width, viewSize.height / painterSize.height), maxScale.toFloat())
        return fitScale to (viewSize.center - Offset(painterSize.width, painterSize.height) * (fitScale / 2))
    }

    internal fun pan(delta: Offset) {
        val (s, o) = transform()
        autoFit = false
        scale = s
        offset = o + delta
    }

    private fun zoom(factor: Float) {
        val (s, o) = transform()
        val newScale = min(s * factor, maxScale.toFloat())
        val center = viewSize.center
        autoFit = false
        scale = newScale
        offset = center - (center - o) * (newScale / s)
    }
}
