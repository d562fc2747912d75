/*
 * Turns aeronautical area descriptions and chart georeferences into JTS geometries in geographic
 * coordinates (SRID 4326) and wraps them as GeoArea values. Circles and corridors are sized by a
 * distance, so they are built in a local projection around the shape and projected back point by
 * point. Rectangles, polygons and GeoJSON files are used directly as longitude/latitude.
 * coveredAreaBoundary hands each shape to its builder and unions the results, and
 * createGeoChartAreaBoundary maps the cropped image corners through a raster-to-geo transform.
 * toGeoCorners reads such a four-corner polygon back.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.GeoCircle
import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.aipbrowserde.model.aip.GeoCorridor
import de.zalrarix.aipbrowserde.model.aip.GeoJsonGeometry
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.GeoPolygon
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import de.zalrarix.aipbrowserde.model.aip.GeoShape
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.EllipsoidFactory
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectionFactory

import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.coordinates
import org.locationtech.jts.geom.exteriorRing
import org.locationtech.jts.geom.isValid
import org.locationtech.jts.geom.numGeometries
import org.locationtech.jts.geom.numInteriorRing
import org.locationtech.jts.geom.numPoints
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.io.geojson.GeoJsonReader

private val ellFact: EllipsoidFactory = GIS.getEllipsoidFactory()
private val prjFact: ProjectionFactory = GIS.getProjectionFactory()
private val WGS84: Ellipsoid = ellFact.getWGS84()
/**
 * Factory for geographic results: default floating precision, tagged with SRID 4326.
 */
private val geoGf = GeometryFactory(PrecisionModel(), 4326)
/**
 * Factory for planar geometry in local projected units, tagged with SRID 0, used only for the
 * corridor buffer.
 */
private val prjGf = GeometryFactory(PrecisionModel(), 0)

fun coveredAreaBoundary(coveredArea: List<GeoShape>, parentDirectory: Path?): GeoArea =
    GeoAreaImpl(coveredAreaBoundaryImpl(coveredArea, parentDirectory))

fun createGeoChartAreaBoundary(geoRef: AIPPageGeoReference): GeoArea =
    GeoAreaImpl(createGeoChartAreaBoundaryImpl(geoRef))

/**
 * Only accepts GeoAreaImpl instances holding a Polygon; other GeoArea implementations fail the
 * cast. A four-corner ring has five points because JTS repeats the first point at the end, so only
 * indices 0 to 3 are returned, in ring order.
 */
fun GeoArea.toGeoCorners(): GeoCorners {
    val geometry = (this as GeoAreaImpl).geometry
    if (geometry !is Polygon)
        throw IllegalArgumentException("Not a polygon.")
    if (geometry.exteriorRing.numPoints != 5)
        throw IllegalArgumentException("Must have four corner points.")
    val coords = geometry.exteriorRing.coordinates
    return GeoCorners(coords[0].toGeoPoint(), coords[1].toGeoPoint(), coords[2].toGeoPoint(), coords[3].toGeoPoint())
}

private fun GeoPoint.toGeoCoordinate() =
    WGS84.createGeoCoordinate(longitude, latitude)

/**
 * Passes the south-west corner plus the extents, for example west 6 and east 8 give a longitude
 * extent of 2.
 */
private fun GeoRectangle.toGeoBounds() =
    WGS84.createGeoBounds(west, south, east - west, north - south)

private fun Coordinate.toJTSCoordinate() =
    Coordinate(x, y)

private fun GeoCoordinate.toJTSCoordinate() =
    Coordinate(x, y)

private fun ProjectedCoordinate.toJTSCoordinate() =
    Coordinate(x, y)

private fun Coordinate.toGeoPoint() =
    GeoPoint(x, y)

/**
 * Each shape becomes one geometry, and a shape of any other type adds nothing. The union merges
 * overlapping pieces into a single boundary, so two intersecting circles come out as one outline.
 */
private fun coveredAreaBoundaryImpl(coveredArea: List<GeoShape>, parentDirectory: Path? = null): Geometry {
    val geoAreas = ArrayList<Geometry>()
    coveredArea.forEach { geoArea ->
        when (geoArea) {
            is GeoCircle ->
                geoAreas.add(createGeoCirclePolygon(geoArea.center.toGeoCoordinate(), geoArea.radius))
            is GeoRectangle ->
                geoAreas.add(createGeoRectanglePolygon(geoArea.toGeoBounds()))
            is GeoCorridor ->
                geoAreas.add(createGeoCorridorPolygon(geoArea.points.map { geoPoint -> geoPoint.toGeoCoordinate() }, geoArea.distance))
            is GeoPolygon ->
                geoAreas.add(createGeoPolygon(geoArea.points.map { geoPoint -> geoPoint.toGeoCoordinate() }))
            is GeoJsonGeometry ->
                geoAreas.add(createGeoGeometry(geoArea.geoJsonFile, geoArea.distance, parentDirectory))
        }
    }
    val geoGf = GeometryFactory(PrecisionModel(), 4326)
    return geoGf.createGeometryCollection(geoAreas.toTypedArray()).union()
}

/**
 * Corners are taken in the order (0,0), (0,h), (w,h), (w,0) and the first is appended to close the
 * ring. toGeoCorners relies on this order, so coords[0] is the image of raster origin (0,0).
 */
private fun createGeoChartAreaBoundaryCropped(imageWidth: Double, imageHeight: Double, rcToGc: AffineTransformation) =
    geoGf.createPolygon(
        listOf(
            Coordinate(0.0, 0.0).let { rcToGc.transform(it, Coordinate()) },
            Coordinate(0.0, imageHeight).let { rcToGc.transform(it, Coordinate()) },
            Coordinate(imageWidth, imageHeight).let { rcToGc.transform(it, Coordinate()) },
            Coordinate(imageWidth, 0.0).let { rcToGc.transform(it, Coordinate()) },
        ).let { it + it.first() }.map { it.toJTSCoordinate() }.toTypedArray()
    )

/**
 * Width and height are the crop extents, e.g. cropMinX 100 and cropMaxX 1100 give 1000, so the
 * corners lie in the cropped image's own pixel frame starting at 0,0.
 */
private fun createGeoChartAreaBoundaryImpl(geoRef: AIPPageGeoReference) =
    createGeoChartAreaBoundaryCropped(
        geoRef.info.let { it.cropMaxX - it.cropMinX },
        geoRef.info.let { it.cropMaxY - it.cropMinY },
        createRcToGcTransform(geoRef, true),
    )

/**
 * The radius is measured in the units of a local projection centred on the circle, which keeps the
 * shape round on the ground.
 */
fun createGeoCirclePolygon(center: GeoCoordinate, radius: Double): Polygon {
    val localPrj = prjFact.createLocalProjection(center)
    val numPoints = 32
    val prjCenter = localPrj.toProjectedCoordinate(center)
    // 32 points give 11.25 degree steps of azimuth starting at 0. The closing point makes the ring
    // 33 coordinates.
    val deltaAzimuthDeg = 360.0 / numPoints
    return buildList<Coordinate> {
        repeat(numPoints) { idx ->
            add(localPrj.toGeoCoordinate(GIS.navigator.pointAt(prjCenter, idx * deltaAzimuthDeg, radius)).toJTSCoordinate())
        }
    }.let { it + it.first() }.let { geoGf.createPolygon(it.toTypedArray()) }
}

fun createGeoCorridorPolygon(points: List<GeoCoordinate>, distance: Double): Polygon {
    // The bounds of all route points pick a local projection covering the whole route.
    val geoBounds = ellFact.createGeoBoundsBuilder().apply {
        points.forEach {
            addCoordinate(it)
        }
    }.toGeoBounds()
    val localPrj = prjFact.createLocalProjection(geoBounds)
    val prjRoute = points.map { geoPoint ->
        localPrj.toProjectedCoordinate(geoPoint)
    }.map { it.toJTSCoordinate() }.let { prjGf.createLineString(it.toTypedArray()) }
    // JTS buffers in the projected plane, so distance is in projected units and the ends are
    // rounded.
    val prjRouteBuffer = prjRoute.buffer(distance)
    // Only a single polygon without holes is converted back. A route that loops and encloses a
    // gap, for example, would produce an interior ring and is rejected by the exception below.
    if (prjRouteBuffer is Polygon && prjRouteBuffer.numInteriorRing == 0 && prjRouteBuffer.exteriorRing.isValid) {
        // The buffer's exterior ring is already closed, so each vertex is only back-projected.
        return prjRouteBuffer.exteriorRing.coordinates.map { prjCoord ->
            localPrj.toGeoCoordinate(prjCoord.x, prjCoord.y)
        }.map { it.toJTSCoordinate() }.let { geoGf.createPolygon(it.toTypedArray()) }
    }
    throw IllegalArgumentException("Cannot compute route buffer.")
}

/**
 * Corners run NW, SW, SE, NE, and NW is repeated to close the ring.
 */
private fun createGeoRectanglePolygon(geoBounds: GeoBounds): Polygon {
    return listOf(
        Coordinate(geoBounds.westBoundLongitude, geoBounds.northBoundLatitude),
        Coordinate(geoBounds.westBoundLongitude, geoBounds.southBoundLatitude),
        Coordinate(geoBounds.eastBoundLongitude, geoBounds.southBoundLatitude),
        Coordinate(geoBounds.eastBoundLongitude, geoBounds.northBoundLatitude),
    ).let { it + it.first() }.map { it.toJTSCoordinate() }.let { geoGf.createPolygon(it.toTypedArray()) }
}

/**
 * Three distinct points become four ring coordinates after closing, which is the minimum JTS
 * accepts for a ring.
 */
private fun createGeoPolygon(points: List<GeoCoordinate>): Polygon {
    require(points.size >= 3)
    return buildList {
        points.forEach { add(it.toJTSCoordinate()) }
        // Close the ring if the caller did not.
        if (first() != last())
            add(first())
    }.let { geoGf.createPolygon(it.toTypedArray()) }
}

internal fun createPoint(longitude: Double, latitude: Double) =
    geoGf.createPoint(Coordinate(longitude, latitude))

private fun createGeoGeometry(geoJsonFile: String, distance: Double? = null, parentDirectory: Path? = null): Geometry {
    val geoJsonFilePath = Path(geoJsonFile)
    // Relative paths are resolved against parentDirectory when one is given. Absolute paths, or
    // any path when no directory is given, are used as they are.
    val actualGeoJsonFilePath = if (parentDirectory !== null && !geoJsonFilePath.isAbsolute) Path(parentDirectory, geoJsonFile) else geoJsonFilePath
    val jsonString = SystemFileSystem.source(actualGeoJsonFilePath).buffered().use { bs ->
        bs.readString()
    }
    val baseGeometry = GeoJsonReader(geoGf).read(jsonString)

    // Treats GeoJSON x as longitude and y as latitude when converting to ellipsoid coordinates.
    fun toGeoCorridorPolygon(line: LineString, distance: Double) =
        line.coordinates.map { WGS84.createGeoCoordinate(it.x, it.y) }.let { geoCoords ->
            createGeoCorridorPolygon(geoCoords, distance)
        }
    // A corridor is built only for a positive distance and for either a bare LineString or a
    // collection holding exactly one LineString. Any other geometry, such as a Polygon with
    // distance 5, is returned exactly as read, and the distance is ignored.
    if (distance !== null && distance > 0.0) {
        if (baseGeometry is LineString) {
            return toGeoCorridorPolygon(baseGeometry, distance)
        } else if (baseGeometry is GeometryCollection && baseGeometry.numGeometries == 1 && baseGeometry.getGeometryN(0) is LineString) {
            return toGeoCorridorPolygon(baseGeometry.getGeometryN(0) as LineString, distance)
        }
    }
    return baseGeometry
}
