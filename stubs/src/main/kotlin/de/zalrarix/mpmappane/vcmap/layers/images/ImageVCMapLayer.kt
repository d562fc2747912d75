// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: images drawn at their geographic corners.
package de.zalrarix.mpmappane.vcmap.layers.images

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toComposeImageBitmap
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcmap.layers.VCMapLayer
import org.jetbrains.skia.Image

class GeoImageCorners(
    val upperLeft: GeoCoordinate,
    val lowerLeft: GeoCoordinate,
    val lowerRight: GeoCoordinate,
    val upperRight: GeoCoordinate,
)

/**
 * Draws each image stretched so that its upper-left, upper-right and lower-left corners lie on theirs (the image is
 * taken to be in the map's projection already). The stand-in cuts no peephole into the images.
 */
class ImageVCMapLayer(id: String, graphics: VCGraphics) : VCMapLayer(id, graphics) {
    private var geoImages = mapOf<Any, Pair<ImageBitmap, GeoImageCorners>>()
    private var visible = true

    fun addGeoImage(key: Any, bytes: ByteArray, corners: GeoImageCorners, hasCompatibleProjections: Boolean) {
        geoImages = geoImages + (key to (Image.makeFromEncoded(bytes).toComposeImageBitmap() to corners))
        onRedrawRequested?.invoke()
    }

    fun clearGeoImages() {
        geoImages = emptyMap()
        onRedrawRequested?.invoke()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        onRedrawRequested?.invoke()
    }

    fun isShowingHole(): Boolean = false

    fun removeHole() {}

    override fun render(mapDrawScope: VCDrawScope) {
        if (!visible) return
        geoImages.values.forEach { (image, corners) ->
            val upperLeft = mapDrawScope.viewport.toDisplayCoordinate(corners.upperLeft)
            val upperRight = mapDrawScope.viewport.toDisplayCoordinate(corners.upperRight)
            val lowerLeft = mapDrawScope.viewport.toDisplayCoordinate(corners.lowerLeft)
            val matrix = Matrix().apply {
                values[Matrix.ScaleX] = ((upperRight.x - upperLeft.x) / image.width).toFloat()
                values[Matrix.SkewY] = ((upperRight.y - upperLeft.y) / image.width).toFloat()
                values[Matrix.SkewX] = ((lowerLeft.x - upperLeft.x) / image.height).toFloat()
                values[Matrix.ScaleY] = ((lowerLeft.y - upperLeft.y) / image.height).toFloat()
                values[Matrix.TranslateX] = upperLeft.x.toFloat()
                values[Matrix.TranslateY] = upperLeft.y.toFloat()
            }
            mapDrawScope.drawScope.withTransform({ transform(matrix) }) {
                drawImage(image, alpha = opacity)
            }
        }
    }
}
