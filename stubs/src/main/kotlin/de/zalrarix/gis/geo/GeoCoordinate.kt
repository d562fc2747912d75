// A replacement for the maker's de.zalrarix.gis library: geographic coordinates and bounds in degrees.
package de.zalrarix.gis.geo

/**
 * Plain degree data: x mirrors longitude and y latitude, and GeoBoundsBuilder widens its box by
 * per-axis min and max, throwing when empty.
 */
data class GeoCoordinate(val ellipsoid: Ellipsoid, val lonDeg: Double, val latDeg: Double) {
    val x: Double
        get() = lonDeg
    val y: Double
        get() = latDeg
}

data class GeoBounds(
    val ellipsoid: Ellipsoid,
    val westBoundLongitude: Double,
    val southBoundLatitude: Double,
    val eastBoundLongitude: Double,
    val northBoundLatitude: Double,
)

/** The smallest bounds around the added coordinates. */
class GeoBoundsBuilder {
    private var bounds: GeoBounds? = null

    fun addCoordinate(c: GeoCoordinate) {
        bounds = bounds?.run {
            copy(
                westBoundLongitude = minOf(westBoundLongitude, c.lonDeg),
                southBoundLatitude = minOf(southBoundLatitude, c.latDeg),
                eastBoundLongitude = maxOf(eastBoundLongitude, c.lonDeg),
                northBoundLatitude = maxOf(northBoundLatitude, c.latDeg),
            )
        } ?: GeoBounds(c.ellipsoid, c.lonDeg, c.latDeg, c.lonDeg, c.latDeg)
    }

    fun toGeoBounds(): GeoBounds = checkNotNull(bounds) { "No coordinate added." }
}
