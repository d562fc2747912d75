// A replacement for the maker's de.zalrarix.gis library: map projections in metres, handed on to proj4j.
package de.zalrarix.gis.proj

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoCoordinate
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.ProjCoordinate

data class ProjectedCoordinate(val x: Double, val y: Double)

class Projection internal constructor(private val ellipsoid: Ellipsoid, proj4Parameters: String) {
    // proj4j reads +rf wrongly, so the ellipsoid is given by its semi-axes.
    private val projection = CRSFactory().createFromParameters(null,
        "$proj4Parameters +a=${ellipsoid.semiMajorAxis} +b=${ellipsoid.semiMajorAxis * (1 - 1 / ellipsoid.inverseFlattening)} +units=m +no_defs"
    ).projection

    fun toProjectedCoordinate(c: GeoCoordinate): ProjectedCoordinate = toProjectedCoordinate(c.lonDeg, c.latDeg)

    fun toProjectedCoordinate(longitude: Double, latitude: Double): ProjectedCoordinate =
        projection.project(ProjCoordinate(longitude, latitude), ProjCoordinate()).let { ProjectedCoordinate(it.x, it.y) }

    fun toGeoCoordinate(p: ProjectedCoordinate): GeoCoordinate = toGeoCoordinate(p.x, p.y)

    fun toGeoCoordinate(x: Double, y: Double): GeoCoordinate =
        projection.inverseProject(ProjCoordinate(x, y), ProjCoordinate()).let { ellipsoid.createGeoCoordinate(it.x, it.y) }
}

class ProjectionFactory {
    /** Transverse Mercator touching the ellipsoid at [center]: true metres near it. */
    fun createLocalProjection(center: GeoCoordinate): Projection =
        Projection(center.ellipsoid, "+proj=tmerc +lat_0=${center.latDeg} +lon_0=${center.lonDeg} +k_0=1 +x_0=0 +y_0=0")

    fun createLocalProjection(bounds: GeoBounds): Projection = with(bounds) {
        createLocalProjection(ellipsoid.createGeoCoordinate(
            (westBoundLongitude + eastBoundLongitude) / 2, (southBoundLatitude + northBoundLatitude) / 2))
    }

    /** UTM zone 32 north on WGS84: metres within 0.2 % of the ground distance all over Germany. */
    fun createDefaultProjection(): Projection = Projection(GIS.ellipsoidFactory.WGS84, "+proj=utm +zone=32")
}
