/*
 * Defines the map marker for one aerodrome: a circle centred on its coordinate, styled from the
 * shared AerodromeStyles, with a distance test used for tap selection.
 */
package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoMarker

class AerodromePointMarker(
        val icaoCode: String,
        val point: GeoCoordinate,
        val selected: Boolean,
        graphics: VCGraphics,
    ) : GeoMarker(
        point,
        createMarkerSymbolPath(graphics),
        0.0,
        shapeStyleOf(selected, AerodromeStyles.styles(graphics)),
    ) {

    /**
     * Measures the geodesic distance on the point's own ellipsoid. The comparison is strict, so a
     * tap exactly at radiusMeters does not hit.
     */
    fun selectsOutline(location: GeoCoordinate, radiusMeters: Double): Boolean {
        val interpolator = point.ellipsoid.getGeoLineInterpolator(point, location, GeoLineType.GEODESIC)
        return interpolator.distanceMeters < radiusMeters
    }
}

/**
 * The circle radius is 5 path units times the style scale, so 15 when s is 3.
 */
private fun createMarkerSymbolPath(graphics: VCGraphics): VCPath {
    val scale = AerodromeStyles.styles(graphics).s
    return graphics
        .path().apply {
            addCircle(x = 0.0, y = 0.0, r = 5.0 * scale)
        }
}

/**
 * Picks the red style list for selected markers and the blue one otherwise.
 */
private fun shapeStyleOf(selected: Boolean, aerodromeStyles: AerodromeStyles) = if (selected) {
    aerodromeStyles.SELECTED_AERODROME_POINT_SHAPE_STYLE
} else {
    aerodromeStyles.STANDARD_AERODROME_POINT_SHAPE_STYLE
}
