/*
 * Builds the marker for one georeference point, a circle crossed by four tick lines styled from
 * the shared GeoRefStyles, and the geodesic hit test GeoRefLayer uses to pick it.
 */
package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoMarker

class GeoRefPointMarker(
  val point: GeoCoordinate,
  val selected: Boolean,
  graphics: VCGraphics
) : GeoMarker(
  point,
  createMarkerSymbolPath(graphics),
  0.0,
  shapeStyleOf(selected, GeoRefStyles.geoRefStyles(graphics))
) {

  /**
   * True when the geodesic distance on point's ellipsoid is strictly below radiusMeters.
   */
  fun selectsOutline(location: GeoCoordinate, radiusMeters: Double): Boolean {
    val distance = point
      .ellipsoid
      .getGeoLineInterpolator(point, location, GeoLineType.GEODESIC)
      .distanceMeters
    return distance < radiusMeters
  }
}

internal fun createMarkerSymbolPath(graphics: VCGraphics): VCPath {
  val scale = GeoRefStyles.geoRefStyles(graphics).s

  // With s = 3 the circle has radius 15 and each tick runs from 3 to 24 units out, leaving the
  // centre open.
  return graphics.path().apply {
    addCircle(0.0, 0.0, 5.0 * scale)

    moveTo(-1.0 * scale, 0.0)
    lineTo(-8.0 * scale, 0.0)

    moveTo(1.0 * scale, 0.0)
    lineTo(8.0 * scale, 0.0)

    moveTo(0.0, -1.0 * scale)
    lineTo(0.0, -8.0 * scale)

    moveTo(0.0, 1.0 * scale)
    lineTo(0.0, 8.0 * scale)
  }
}

internal fun shapeStyleOf(selected: Boolean, geoRefStyles: GeoRefStyles): List<VCShapeStyle> {
  return if (selected) {
    geoRefStyles.SELECTED_GEOREF_POINT_SHAPE_STYLE
  } else {
    geoRefStyles.STANDARD_GEOREF_POINT_SHAPE_STYLE
  }
}
