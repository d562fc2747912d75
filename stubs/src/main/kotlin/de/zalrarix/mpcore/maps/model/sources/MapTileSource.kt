// A replacement for the maker's de.zalrarix.mpcore library: a source of XYZ map tiles of type T (e.g. ByteArray).
package de.zalrarix.mpcore.maps.model.sources

/**
 * Tiles come from [urlTemplate], in which {z}, {x} and {y} stand for the zoom level and the tile column and row, and
 * {r} for "@2x" when [renderScale] is 2 or more (tiles for high-density screens).
 */
data class MapTileSource<T>(
    val id: String,
    val urlTemplate: String,
    val attribution: String,
    val tileSize: Int,
    val maxZoom: Int,
    val renderScale: Double = 1.0,
) {
    fun tileUrl(zoom: Int, x: Int, y: Int): String = urlTemplate
        .replace("{z}", zoom.toString()).replace("{x}", x.toString()).replace("{y}", y.toString())
        .replace("{r}", if (renderScale >= 2.0) "@2x" else "")

    fun hasSameConfig(other: MapTileSource<*>?): Boolean = this == other

    fun withRenderScale(scale: Double): MapTileSource<T> = copy(renderScale = scale)
}
