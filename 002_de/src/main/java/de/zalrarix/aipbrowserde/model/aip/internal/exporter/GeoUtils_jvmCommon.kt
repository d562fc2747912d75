/*
 * Builds WGS84 JTS geometries for AIP coverage shapes and georeferenced chart pages and wraps them
 * as GeoArea values. Each GeoShape is turned into a polygon or GeoJSON geometry with x as
 * longitude and y as latitude, and coveredAreaBoundary merges them all into one geometry. Circles
 * and corridors are built in a local projection around the shape and then mapped back to
 * geographic coordinates. Chart boundaries map the cropped image corners through a
 * raster-to-geographic transform, and toGeoCorners reads such a four-corner polygon back out. All
 * geometries share the module-level factories below.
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
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.kts.geom.util.AffineTransformation
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.io.geojson.GeoJsonReader

private val ellFact = GIS.ellipsoidFactory
private val prjFact = GIS.projectionFactory

private val WGS84 = ellFact.WGS84

// SRID 4326 = WGS84 geographic coordinates, 0 = local projected coordinates
private val geoGf = GeometryFactory(PrecisionModel(), 4326)
/**
 * Used only for the corridor line, whose coordinates are in the local projection, so it carries no
 * geographic SRID.
 */
private val prjGf = GeometryFactory(PrecisionModel(), 0)

public fun coveredAreaBoundary(coveredArea: List<GeoShape>, parentDirectory: Path? = null): GeoArea {
    val geometry = coveredAreaBoundaryImpl(coveredArea, parentDirectory)
    return GeoAreaImpl(geometry)
}

public fun createGeoChartAreaBoundary(geoRef: AIPPageGeoReference): GeoArea {
    val boundingPolygon = createGeoChartAreaBoundaryImpl(geoRef)
    return GeoAreaImpl(boundingPolygon)
}

/**
 * The cast fails for any GeoArea that is not a GeoAreaImpl. A closed JTS ring repeats its first
 * point, so 5 points means exactly four corners, which are returned in ring order. For a chart
 * boundary that order is upper-left, lower-left, lower-right, upper-right.
 */
public fun GeoArea.toGeoCorners(): GeoCorners {
    val self = this as GeoAreaImpl
    return when (val geometry = self.geometry) {
        is Polygon -> {
            if (geometry.exteriorRing.numPoints == 5) {
                val coords = geometry.exteriorRing.coordinates
                GeoCorners(
                    coords[0].toGeoPoint(),
                    coords[1].toGeoPoint(),
                    coords[2].toGeoPoint(),
                    coords[3].toGeoPoint()
                )
            } else {
                throw IllegalArgumentException("Must have four corner points.")
            }
        }

        else -> {
            throw IllegalArgumentException("Not a polygon.")
        }
    }
}

private fun GeoPoint.toGeoCoordinate(): GeoCoordinate =
    WGS84.createGeoCoordinate(longitude, latitude)

/**
 * GeoBounds takes an origin plus extents, so for example west 6, east 9, south 47, north 50
 * becomes origin (6, 47) with width 3 and height 3.
 */
private fun GeoRectangle.toGeoBounds(): GeoBounds =
    WGS84.createGeoBounds(west, south, east - west, north - south)

private fun de.zalrarix.kts.geom.Coordinate.toJTSCoordinate(): Coordinate =
    Coordinate(x, y)

private fun GeoCoordinate.toJTSCoordinate(): Coordinate =
    Coordinate(this.x, this.y)

private fun ProjectedCoordinate.toJTSCoordinate(): Coordinate =
    Coordinate(this.x, this.y)

private fun Coordinate.toGeoPoint(): GeoPoint =
    GeoPoint(x, y)

/**
 * Each shape type is converted by its own builder, and a shape of any other type adds nothing.
 */
private fun coveredAreaBoundaryImpl(coveredArea: List<GeoShape>, parentDirectory: Path? = null): Geometry {
    val geoAreas = mutableListOf<Geometry>()
    for(geoArea in coveredArea) {
        when(val it = geoArea) {
            is GeoCircle -> geoAreas.add(createGeoCirclePolygon(it.center.toGeoCoordinate(), it.radius))
            is GeoRectangle -> geoAreas.add(createGeoRectanglePolygon(it.toGeoBounds()))
            is GeoCorridor -> geoAreas.add(createGeoCorridorPolygon(it.points.map { it.toGeoCoordinate() }, it.distance))
            is GeoPolygon -> geoAreas.add(createGeoPolygon(it.points.map { it.toGeoCoordinate() }))
            is GeoJsonGeometry -> geoAreas.add(createGeoGeometry(it.geoJsonFile, it.distance, parentDirectory))
        }
    }

    val geoGf = GeometryFactory(PrecisionModel(), 4326)
    // Unioning the collection dissolves overlapping shapes into one geometry, so disjoint shapes
    // can produce a multi-part result rather than a single polygon.
    return geoGf.createGeometryCollection(geoAreas.toTypedArray()).union()
}

/**
 * The image corners (0,0), (0,h), (w,h) and (w,0) are transformed and listed as UL, LL, LR, UR,
 * with UL repeated to close the ring that toGeoCorners expects.
 */
private fun createGeoChartAreaBoundaryCropped(imageWidth: Double, imageHeight: Double, rcToGc: AffineTransformation): Polygon {
    val gcUl = rcToGc.transform(de.zalrarix.kts.geom.Coordinate(0.0, 0.0), de.zalrarix.kts.geom.Coordinate())
    val gcLl = rcToGc.transform(de.zalrarix.kts.geom.Coordinate(0.0, imageHeight), de.zalrarix.kts.geom.Coordinate())
    val gcLr = rcToGc.transform(de.zalrarix.kts.geom.Coordinate(imageWidth, imageHeight), de.zalrarix.kts.geom.Coordinate())
    val gcUr = rcToGc.transform(de.zalrarix.kts.geom.Coordinate(imageWidth, 0.0), de.zalrarix.kts.geom.Coordinate())

    return geoGf.createPolygon(
        arrayOf(
            gcUl.toJTSCoordinate(),
            gcLl.toJTSCoordinate(),
            gcLr.toJTSCoordinate(),
            gcUr.toJTSCoordinate(),
            gcUl.toJTSCoordinate()
        )
    )
}

private fun createGeoChartAreaBoundaryImpl(geoRef: AIPPageGeoReference): Polygon {
    return with(geoRef.info) {
        // The image size is the crop extent, for example cropMinX 100 and cropMaxX 900 give a
        // width of 800.
        createGeoChartAreaBoundaryCropped((cropMaxX - cropMinX).toDouble(), (cropMaxY - cropMinY).toDouble(), createRcToGcTransform(geoRef, true))
    }
}

/**
 * Projecting around the circle's own centre keeps the distortion of this small circle low.
 * Vertices are placed in the projected plane and then converted back to longitude and latitude.
 */
public fun createGeoCirclePolygon(center: GeoCoordinate, radius: Double): Polygon {
    val localPrj = prjFact.createLocalProjection(center)
    val numPoints = 32
    val prjCenter = localPrj.toProjectedCoordinate(center)
    // With 32 points each step is 11.25 degrees of azimuth, so i = 8 lies at 90 degrees.
    val deltaAzimuthDeg = 360.0 / numPoints
    val list = mutableListOf<Coordinate>()
    for (i in 0..<numPoints) {
        list.add(localPrj.toGeoCoordinate(GIS.navigator.pointAt(prjCenter, i * deltaAzimuthDeg, radius)).toJTSCoordinate())
    }
    // A JTS polygon ring must be closed, so the first vertex is repeated.
    list.add(list[0])
    return geoGf.createPolygon(list.toTypedArray())
}

/**
 * The local projection is centred on the bounds of all route points. The route is then buffered by
 * distance in projected coordinates and converted back point by point.
 */
public fun createGeoCorridorPolygon(points: List<GeoCoordinate>, distance: Double): Polygon {
    val builder = ellFact.createGeoBoundsBuilder()
    for (gc in points) {
        builder.addCoordinate(gc)
    }

    val geoBounds = builder.toGeoBounds()
    val localPrj = prjFact.createLocalProjection(geoBounds)

    val prjRoute = prjGf.createLineString(points.map { localPrj.toProjectedCoordinate(it).toJTSCoordinate() }.toTypedArray())
    val prjRouteBuffer = prjRoute.buffer(distance)

    // Only a single polygon without holes is accepted. A route that loops back can enclose a hole
    // in its buffer, and that case throws the exception below.
    if (prjRouteBuffer is Polygon && prjRouteBuffer.numInteriorRing == 0 && prjRouteBuffer.exteriorRing.isValid) {
        return geoGf.createPolygon(
            prjRouteBuffer.exteriorRing.coordinates.map { localPrj.toGeoCoordinate(it.x, it.y).toJTSCoordinate() }.toTypedArray()
        )
    }

    throw IllegalArgumentException("Cannot compute route buffer.")
}

/**
 * The corners follow the same UL, LL, LR, UR order as chart boundaries.
 */
private fun createGeoRectanglePolygon(geoBounds: GeoBounds): Polygon {
    val gcUl = de.zalrarix.kts.geom.Coordinate(geoBounds.westBoundLongitude, geoBounds.northBoundLatitude)
    val gcLl = de.zalrarix.kts.geom.Coordinate(geoBounds.westBoundLongitude, geoBounds.southBoundLatitude)
    val gcLr = de.zalrarix.kts.geom.Coordinate(geoBounds.eastBoundLongitude, geoBounds.southBoundLatitude)
    val gcUr = de.zalrarix.kts.geom.Coordinate(geoBounds.eastBoundLongitude, geoBounds.northBoundLatitude)
    return geoGf.createPolygon(
        arrayOf(
            gcUl.toJTSCoordinate(),
            gcLl.toJTSCoordinate(),
            gcLr.toJTSCoordinate(),
            gcUr.toJTSCoordinate(),
            gcUl.toJTSCoordinate()
        )
    )
}

private fun createGeoPolygon(points: List<GeoCoordinate>): Polygon {
    // At least three distinct positions are needed for an area, and fewer fail with
    // IllegalArgumentException.
    require(points.size >= 3)
    val geoCoords = mutableListOf<Coordinate>()
    for (point in points) {
        geoCoords.add(point.toJTSCoordinate())
    }

    // add first point again to close the ring
    if (geoCoords.first() != geoCoords.last()) geoCoords.add(geoCoords.first())

    return geoGf.createPolygon(geoCoords.toTypedArray())
}

internal fun createPoint(longitude: Double, latitude: Double): Point {
    return geoGf.createPoint(Coordinate(longitude, latitude))
}

/**
 * A relative path is resolved against parentDirectory when one is given. An absolute path, or a
 * missing parent, is used as given, relative to the working directory.
 */
private fun createGeoGeometry(geoJsonFile: String, distance: Double? = null, parentDirectory: Path? = null): Geometry {
    var geoJsonFilePath = Path(geoJsonFile)
    if (parentDirectory != null && !geoJsonFilePath.isAbsolute) {
        geoJsonFilePath = Path(parentDirectory, geoJsonFile)
    }

    // The whole file is read into memory before parsing, and the source is closed by use even if
    // reading fails.
    val jsonString: String = SystemFileSystem.source(geoJsonFilePath).buffered().use { it.readString() }

    return when(val baseGeometry = GeoJsonReader(geoGf).read(jsonString)) {
        is LineString -> {
            // A line with a positive distance becomes a corridor polygon. A null or zero distance
            // keeps the bare line, which has no area in the union.
            if (distance != null && distance > 0.0) {
                baseGeometry.toGeoCorridorPolygon(distance)
            } else {
                baseGeometry
            }
        }

        is GeometryCollection -> {
            // Only a collection holding exactly one LineString is buffered. Any other collection
            // is returned unchanged and distance is ignored.
            if (distance != null && distance > 0.0 && baseGeometry.numGeometries == 1 &&
                baseGeometry.getGeometryN(0) is LineString
            ) {
                (baseGeometry.getGeometryN(0) as LineString).toGeoCorridorPolygon(distance)
            } else {
                baseGeometry
            }
        }

        else -> {
            baseGeometry
        }
    }
}

/**
 * JTS x and y are passed as longitude and latitude, matching the order used by
 * GeoPoint.toGeoCoordinate.
 */
private fun LineString.toGeoCorridorPolygon(distance: Double): Polygon =
    createGeoCorridorPolygon(coordinates.map { WGS84.createGeoCoordinate(it.x, it.y) }, distance)
