// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: the graphics of the Compose map pane.
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color
import de.zalrarix.mpmappane.vcgraphics.VCColors
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

object CmpGraphics : VCGraphics {
    override val colors = VCColors()

    override fun fillStyle(fill: Color) = VCShapeStyle(fill, null)

    override fun strokeStyle(color: Color, width: Double) = VCShapeStyle(color, width)

    override fun path() = VCPath()
}
