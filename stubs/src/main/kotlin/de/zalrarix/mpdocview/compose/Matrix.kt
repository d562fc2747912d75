// A plain stand-in for the maker's rendering engine de.zalrarix.mpdocview: affine transformation to Compose matrix.
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.graphics.Matrix
import de.zalrarix.kts.geom.util.AffineTransformation

/** The same mapping of x and y as a Compose [Matrix] (for `DrawScope.transform`, `Canvas.concat`). */
fun AffineTransformation.toMatrix(): Matrix = Matrix().also {
    val m = matrixEntries
    it.values[Matrix.ScaleX] = m[0].toFloat()
    it.values[Matrix.SkewX] = m[1].toFloat()
    it.values[Matrix.TranslateX] = m[2].toFloat()
    it.values[Matrix.SkewY] = m[3].toFloat()
    it.values[Matrix.ScaleY] = m[4].toFloat()
    it.values[Matrix.TranslateY] = m[5].toFloat()
}
