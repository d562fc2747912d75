// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: a layer of XYZ map tiles.
package de.zalrarix.mpmappane.vcmap.layers.tiles

import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.layers.VCMapLayer
import de.zalrarix.mpmappane.vmap.RasterCoordinate
import de.zalrarix.mpmappane.vmap.WebMercator
import de.zalrarix.mpmappane.vmap.WorldCoordinate
import de.zalrarix.mpmappane.vmap.layers.tiles.SimpleMapTileDataManager
import org.jetbrains.skia.Image
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.roundToInt

/**
 * Draws the tiles of the zoom level at which a tile is 256 points wide on the display (1 point = 1/96 inch), from
 * [cache], and has [dataManager] fetch the missing ones.
 */
class TileImageVCMapLayer(
    id: String,
    private val dataManager: SimpleMapTileDataManager,
    private val cache: RamTileImageCache<VCImage>,
    graphics: VCGraphics,
) : VCMapLayer(id, graphics) {

    override fun render(mapDrawScope: VCDrawScope) {
        val viewport = mapDrawScope.viewport
        val tilePixels = 256.0 * viewport.screenResolution / 96.0
        val zoom = log2(2 * WebMercator.HALF_WORLD / (tilePixels * viewport.metersPerPixel)).roundToInt()
            .coerceIn(0, dataManager.source.maxZoom)
        val tiles = 1 shl zoom
        val tileMeters = 2 * WebMercator.HALF_WORLD / tiles
        val topLeft = viewport.toWorldCoordinate(RasterCoordinate(0.0, 0.0))
        val bottomRight = viewport.toWorldCoordinate(RasterCoordinate(viewport.width.toDouble(), viewport.height.toDouble()))
        val columns = floor((topLeft.x + WebMercator.HALF_WORLD) / tileMeters).toInt().coerceAtLeast(0)..
            floor((bottomRight.x + WebMercator.HALF_WORLD) / tileMeters).toInt().coerceAtMost(tiles - 1)
        val rows = floor((WebMercator.HALF_WORLD - topLeft.y) / tileMeters).toInt().coerceAtLeast(0)..
            floor((WebMercator.HALF_WORLD - bottomRight.y) / tileMeters).toInt().coerceAtMost(tiles - 1)
        for (x in columns) for (y in rows) {
            val key = Triple(zoom, x, y)
            val image = cache[key]
            if (image == null) {
                dataManager.load(zoom, x, y) { bytes ->
                    cache[key] = VCImage(Image.makeFromEncoded(bytes).toComposeImageBitmap())
                    onRedrawRequested?.invoke()
                }
                continue
            }
            val upperLeft = viewport.toDisplayCoordinate(
                WorldCoordinate(x * tileMeters - WebMercator.HALF_WORLD, WebMercator.HALF_WORLD - y * tileMeters))
            val lowerRight = viewport.toDisplayCoordinate(
                WorldCoordinate((x + 1) * tileMeters - WebMercator.HALF_WORLD, WebMercator.HALF_WORLD - (y + 1) * tileMeters))
            val offset = IntOffset(upperLeft.x.roundToInt(), upperLeft.y.roundToInt())
            mapDrawScope.drawScope.drawImage(
                image.bitmap,
                dstOffset = offset,
                dstSize = IntSize(lowerRight.x.roundToInt() - offset.x, lowerRight.y.roundToInt() - offset.y),
                alpha = opacity,
            )
        }
    }
}
