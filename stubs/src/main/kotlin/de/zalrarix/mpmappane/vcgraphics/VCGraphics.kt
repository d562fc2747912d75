// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: the drawing primitives of the map layers.
package de.zalrarix.mpmappane.vcgraphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import de.zalrarix.mpmappane.vmap.Viewport

/** Makes the styles and paths that map layers draw with. */
interface VCGraphics {
    val colors: VCColors

    fun fillStyle(fill: Color): VCShapeStyle

    fun strokeStyle(color: Color, width: Double): VCShapeStyle

    fun path(): VCPath
}

class VCColors {
    val red = Color.Red
    val transparent = Color.Transparent
}

/** Fills a path, or strokes it with a line [width] pixels wide. */
class VCShapeStyle internal constructor(private val color: Color, private val width: Double?) {
    internal fun draw(drawScope: DrawScope, path: VCPath, alpha: Float) =
        drawScope.drawPath(path.path, color, alpha, if (width == null) Fill else Stroke(width.toFloat()))
}

/** A path in display pixels. */
class VCPath {
    internal val path = Path()

    fun addCircle(x: Double, y: Double, r: Double) =
        path.addOval(Rect(Offset(x.toFloat(), y.toFloat()), r.toFloat()))

    fun moveTo(x: Double, y: Double) = path.moveTo(x.toFloat(), y.toFloat())

    fun lineTo(x: Double, y: Double) = path.lineTo(x.toFloat(), y.toFloat())
}

/** A decoded map tile. */
class VCImage(internal val bitmap: ImageBitmap)

/** What a layer draws on: the Compose draw scope of the map pane and the viewport of this frame. */
class VCDrawScope(val drawScope: DrawScope, val viewport: Viewport)
