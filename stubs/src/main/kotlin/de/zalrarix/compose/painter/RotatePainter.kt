// A replacement for the maker's de.zalrarix.compose library: a painter that turns another one.
package de.zalrarix.compose.painter

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter

/** The angle brought into 0..359, e.g. -90 gives 270 and 360 gives 0. */
fun clampRotation(rotation: Int): Int = rotation.mod(360)

/** Draws [painter] turned clockwise by [rotation] degrees about its centre; 90 and 270 swap width and height. */
class RotatePainter(private val painter: Painter, rotation: Int) : Painter() {
    private val rotation = clampRotation(rotation)

    private fun Size.turned(): Size = if (rotation == 90 || rotation == 270) Size(height, width) else this

    override val intrinsicSize: Size
        get() = painter.intrinsicSize.let { if (it == Size.Unspecified) it else it.turned() }

    override fun DrawScope.onDraw() {
        val painterSize = size.turned()
        rotate(rotation.toFloat()) {
            translate((size.width - painterSize.width) / 2, (size.height - painterSize.height) / 2) {
                with(painter) { draw(painterSize) }
            }
        }
    }
}
