// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: the Web-Mercator view of the map pane.
package de.zalrarix.mpmappane.vmap

import de.zalrarix.mpcore.gis.geo.Ellipsoid
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.raster.RelativePosition
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/** A point in display pixels (x right, y down). */
data class RasterCoordinate(val x: Double, val y: Double)

/** A point in Web-Mercator metres (x east, y north). */
data class WorldCoordinate(val x: Double, val y: Double)

/** Spherical Web Mercator (EPSG:3857). */
object WebMercator {
    const val RADIUS = 6378137.0
    const val HALF_WORLD = PI * RADIUS

    fun toProjectedCoordinate(lonDeg: Double, latDeg: Double) =
        WorldCoordinate(RADIUS * Math.toRadians(lonDeg), RADIUS * ln(tan(PI / 4 + Math.toRadians(latDeg) / 2)))

    internal fun toLatDeg(y: Double) = Math.toDegrees(2 * atan(exp(y / RADIUS)) - PI / 2)

    internal fun toLonDeg(x: Double) = Math.toDegrees(x / RADIUS)
}

data class MapState(val viewport: Viewport)

/**
 * The map [scale] is display length to Web-Mercator length; the display has [screenResolution] pixels per inch.
 * [worldRefPoint] shows at [displayRefPoint] (a fraction of the display size when [useRelativeDisplayRefPoint],
 * else pixels).
 */
data class Viewport(
    val width: Int,
    val height: Int,
    val screenResolution: Double,
    val scale: Double,
    val worldRefPoint: WorldCoordinate,
    val displayRefPoint: RelativePosition,
    val useRelativeDisplayRefPoint: Boolean,
    private val ellipsoid: Ellipsoid,
) {
    val projection get() = WebMercator

    /** Web-Mercator metres per display pixel. */
    internal val metersPerPixel = 0.0254 / screenResolution / scale

    /** Ground metres per display pixel at the reference point. */
    val worldMetersPerPixel get() = metersPerPixel * cos(Math.toRadians(WebMercator.toLatDeg(worldRefPoint.y)))

    private val refX = if (useRelativeDisplayRefPoint) displayRefPoint.x * width else displayRefPoint.x
    private val refY = if (useRelativeDisplayRefPoint) displayRefPoint.y * height else displayRefPoint.y

    fun createRasterCoordinate(x: Double, y: Double) = RasterCoordinate(x, y)

    fun toDisplayCoordinate(c: GeoCoordinate) = toDisplayCoordinate(WebMercator.toProjectedCoordinate(c.lonDeg, c.latDeg))

    fun toGeoCoordinate(r: RasterCoordinate): GeoCoordinate =
        toWorldCoordinate(r).let { ellipsoid.createGeoCoordinate(WebMercator.toLonDeg(it.x), WebMercator.toLatDeg(it.y)) }

    internal fun toDisplayCoordinate(p: WorldCoordinate) =
        RasterCoordinate(refX + (p.x - worldRefPoint.x) / metersPerPixel, refY - (p.y - worldRefPoint.y) / metersPerPixel)

    internal fun toWorldCoordinate(r: RasterCoordinate) =
        WorldCoordinate(worldRefPoint.x + (r.x - refX) * metersPerPixel, worldRefPoint.y - (r.y - refY) * metersPerPixel)
}
