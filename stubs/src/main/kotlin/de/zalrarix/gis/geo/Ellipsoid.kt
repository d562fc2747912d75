// A replacement for the maker's de.zalrarix.gis library: the earth ellipsoid, geodesic distances over proj4j.
package de.zalrarix.gis.geo

import org.locationtech.proj4j.geodesic.Geodesic

/**
 * Builds a proj4j Geodesic from the axis and flattening; GEODESIC interpolators carry only the
 * inverse-problem distance s12, in metres.
 */
class Ellipsoid(val semiMajorAxis: Double, val inverseFlattening: Double) {
    private val geodesic = Geodesic(semiMajorAxis, 1.0 / inverseFlattening)

    fun createGeoCoordinate(lonDeg: Double, latDeg: Double): GeoCoordinate = GeoCoordinate(this, lonDeg, latDeg)

    fun createGeoBounds(west: Double, south: Double, width: Double, height: Double): GeoBounds =
        GeoBounds(this, west, south, west + width, south + height)

    fun getGeoLineInterpolator(from: GeoCoordinate, to: GeoCoordinate, type: GeoLineType): GeoLineInterpolator =
        when (type) {
            GeoLineType.GEODESIC -> GeoLineInterpolator(geodesic.Inverse(from.latDeg, from.lonDeg, to.latDeg, to.lonDeg).s12)
        }
}

class EllipsoidFactory {
    val WGS84 = Ellipsoid(6378137.0, 298.257223563)

    fun createWGS84(): Ellipsoid = WGS84

    fun createGeoBoundsBuilder(): GeoBoundsBuilder = GeoBoundsBuilder()
}

enum class GeoLineType { GEODESIC }

/** The line between two points on the ellipsoid. */
class GeoLineInterpolator(val distanceMeters: Double)
