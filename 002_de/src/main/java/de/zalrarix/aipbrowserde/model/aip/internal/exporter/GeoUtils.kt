/*
 * Builds affine transforms from raster pixel coordinates (column, row) to geographic coordinates
 * (longitude, latitude) out of page reference points, then pushes image corners through them to
 * get geo corners, bounds and GeoTIFF-style georeferences. Reference points become lon/lat/x/y
 * tuples, optionally shifted by the crop origin, and are fitted by AffineTransformationBuilders.
 * createPreTransformInfo derives an axis-aligned output image that follows the geo bounding box,
 * plus the pixel-to-pixel transform that warps the cropped image into it.
 * createPreTransformPageGeoReference turns that result into a new page georeference.
 * toRasterGeoReference chooses between an origin/resolution form for two points and a full matrix
 * for three.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.gis.geotiff.OriginLocation
import de.zalrarix.core.gis.geotiff.RasterGeoReference
import de.zalrarix.kts.geom.Coordinate
import de.zalrarix.kts.geom.util.AffineTransformation
import de.zalrarix.kts.geom.util.AffineTransformationFactory
import de.zalrarix.kts.support.affine.AffineTransformationBuilders
import kotlin.math.roundToInt
import kotlinx.collections.immutable.toPersistentList

internal fun createRcToGcTransform(geoRef: AIPPageGeoReference, cropped: Boolean): AffineTransformation {
    val refPointTuples = geoRef.refPoints.map {
        if (cropped) {
            // Subtracting the crop minimum makes pixel positions relative to the cropped image,
            // e.g. x=1500 with cropMinX=1000 becomes x=500.
            doubleArrayOf(it.longitude, it.latitude, it.x - geoRef.info.cropMinX, it.y - geoRef.info.cropMinY)
        } else {
            doubleArrayOf(it.longitude, it.latitude, it.x, it.y)
        }
    }
    return createRcToGcTransform(refPointTuples)
}

internal fun createPreTransformInfo(srcImageWidth: Double, srcImageHeight: Double, rcToGc: AffineTransformation) : PreTransformInfo {
    // New image size:
    val geoCorners = createGeoCorners(srcImageWidth, srcImageHeight, rcToGc)
    val gb = geoCorners.boundingBox
    // The four box corners run NW, SW, SE, NE, which matches the image corner order UL, LL, LR,
    // UR.
    val gb0 = Coordinate(gb.west, gb.north)
    val gb1 = Coordinate(gb.west, gb.south)
    val gb2 = Coordinate(gb.east, gb.south)
    val gb3 = Coordinate(gb.east, gb.north)

    // The inverse maps the geo box corners back into source pixel space, so the distances below
    // are in source pixels and the output keeps roughly the source resolution.
    val gcToRc = rcToGc.inverse
    val c0 = gcToRc.transform(gb0, Coordinate())
    val c1 = gcToRc.transform(gb1, Coordinate())
    val c3 = gcToRc.transform(gb3, Coordinate())

    // Sizes are rounded to whole pixels, e.g. a distance of 812.6 becomes 813.0.
    val adjImageHeight = c0.distance(c1).roundToInt().toDouble()
    val adjImageWidth = c0.distance(c3).roundToInt().toDouble()

    // Maps the corners of the geo bounding box onto the corners of the adjusted, axis-aligned image.
    val gcToRc2 = AffineTransformationFactory.createFromControlVectors(
        gb0, gb1, gb2,
        Coordinate(0.0, 0.0), Coordinate(0.0, adjImageHeight), Coordinate(adjImageWidth, adjImageHeight)
    )

    // Chains source pixels through geo coordinates into pixels of the adjusted image; this is the
    // warp applied to the cropped image.
    val rcToRc2 = rcToGc.compose(gcToRc2)

    // Two diagonal corners are enough to pin an axis-aligned, north-up image: the NW corner sits
    // at pixel (0,0) and the SE corner at (width,height).
    val adjRefPoints = setOf(
        GeoRefPoint(
            longitude = gb0.x,
            latitude = gb0.y,
            x = 0.0,
            y = 0.0
        ),
        GeoRefPoint(
            longitude = gb2.x,
            latitude = gb2.y,
            x = adjImageWidth,
            y = adjImageHeight
        )
    )
    // The crop arguments have no effect here because forCroppedCoords is false.
    val adjRcToGc = createRcToGcTransform(0.0, 0.0, adjRefPoints, forCroppedCoords = false)

    return PreTransformInfo(
        rcToRc2 = AffineTransformation(rcToRc2),
        adjImageWidth = adjImageWidth,
        adjImageHeight = adjImageHeight,
        adjRefPoints = adjRefPoints,
        adjRcToGc = AffineTransformation(adjRcToGc)
    )
}

internal fun createGeoCorners(
    cropMinX: Double,
    cropMinY: Double,
    cropMaxX: Double,
    cropMaxY: Double,
    geoRefPoints: Set<GeoRefPoint>,
) : GeoCorners {
    val rcToGc = createRcToGcTransform(cropMinX, cropMinY, geoRefPoints, forCroppedCoords = true)
    // The transform is built for crop-relative pixels, so corners are evaluated at the crop's own
    // width and height.
    val width = cropMaxX - cropMinX
    val height = cropMaxY - cropMinY
    return createGeoCorners(width, height, rcToGc)
}

internal fun createGeoAreaBounds(
    rasterWidth: Double,
    rasterHeight: Double,
    rcToGc: AffineTransformation
): GeoRectangle {
    val gcUl = rcToGc.transform(Coordinate(0.0, 0.0), Coordinate())
    val gcLl = rcToGc.transform(Coordinate(0.0, rasterHeight), Coordinate())
    val gcLr = rcToGc.transform(Coordinate(rasterWidth, rasterHeight), Coordinate())
    val gcUr = rcToGc.transform(Coordinate(rasterWidth, 0.0), Coordinate())
    // This is an approximation.
    val west = (gcUl.x + gcLl.x) / 2
    val south = (gcLl.y + gcLr.y) / 2
    val east = (gcUr.x + gcLr.x) / 2
    val north = (gcUl.y + gcUr.y) / 2
    return GeoRectangle(
        west = west,
        south = south,
        east = east,
        north = north
    )
}

internal fun createPreTransformPageGeoReference(
    geoRef: AIPPageGeoReference,
    preTransformInfo: PreTransformInfo? = null
): AIPPageGeoReference {
    // Without given info, the info is computed from the crop size and the crop-relative transform.
    val actualPreTransformInfo = preTransformInfo ?: run {
        val croppedImageWidth = geoRef.info.cropMaxX - geoRef.info.cropMinX
        val croppedImageHeight = geoRef.info.cropMaxY - geoRef.info.cropMinY
        val rcToGc = createRcToGcTransform(geoRef, cropped = true)
        createPreTransformInfo(croppedImageWidth.toDouble(), croppedImageHeight.toDouble(), rcToGc)
    }
    // The new reference describes the warped image, whose page equals its crop; toInt is exact
    // because the sizes were already rounded.
    val pageGeoRef = AIPPageGeoReference(
        name = geoRef.name,
        info = geoRef.info.copy(
            pageImgWidth = actualPreTransformInfo.adjImageWidth.toInt(),
            pageImgHeight = actualPreTransformInfo.adjImageHeight.toInt(),
            cropMinX = 0,
            cropMinY = 0,
            cropMaxX = actualPreTransformInfo.adjImageWidth.toInt(),
            cropMaxY = actualPreTransformInfo.adjImageHeight.toInt(),
        ),
        refPoints = actualPreTransformInfo.adjRefPoints.toPersistentList()
    )
    return pageGeoRef
}

fun AIPPageGeoReference.toRasterGeoReference() : RasterGeoReference {
    // With two points, the georeference is an origin plus per-pixel resolution taken from the geo
    // bounding box of the crop; e.g. west 8.0, east 9.0 and width 1000 give resolutionX 0.001.
    return if (refPoints.size == 2) {
        val originLocation = OriginLocation.OUTER
        val gc = createGeoCorners(
            info.cropMinX.toDouble(),
            info.cropMinY.toDouble(),
            info.cropMaxX.toDouble(),
            info.cropMaxY.toDouble(),
            refPoints.toSet()
        )
        val imageWidth = info.cropMaxX - info.cropMinX
        val imageHeight = info.cropMaxY - info.cropMinY
        val bb = gc.boundingBox
        val resolutionX = (bb.east - bb.west) / imageWidth
        // The value is negative because south is below north while rows grow downward.
        val resolutionY = (bb.south - bb.north) / imageHeight // Note that for y(lat), this is upside down!
        val originX = bb.west
        val originY = bb.north
        RasterGeoReference(
            originLocation,
            resolutionX,
            resolutionY,
            originX,
            originY
        )
    } else if (refPoints.size == 3) {
        // Three points give a general affine matrix that can include rotation and shear, so its
        // entries are passed as is.
        val rcToGc = createRcToGcTransform(this, cropped = true)
        RasterGeoReference(rcToGc.matrixEntries)
    } else {
        // Any other count, including zero, one or more than three, is rejected.
        throw IllegalArgumentException("Wrong number of reference points.")
    }
}


/**
 * Note that this just does the linear transform but no warping or resizing. This is equivalent to, e.g., the
 * parameters of a GeoTIFF.
 *
 * Each element of refPointTuples is lon (GC X), lat (GC Y), x (RasterColumn), y(Row in the image).
 */
private fun createRcToGcTransform(refPointTuples: List<DoubleArray>): AffineTransformation {
    try {
        val rc = ArrayList<Coordinate>()
        val gc = ArrayList<Coordinate>()
        refPointTuples.forEach {
            gc.add(Coordinate(it[0], it[1]))
            rc.add(Coordinate(it[2], it[3]))
        }
        // Pixel coordinates are the source and geo coordinates the target, so the fitted transform
        // maps pixels to lon/lat.
        val builders = AffineTransformationBuilders(rc, gc)
        return builders.defaultAffineTransformation()
    } catch (e: Exception) {
        // Any failure while fitting surfaces as IllegalArgumentException with a fixed message.
        throw IllegalArgumentException("Failed to create the RC to GC transform.")
    }
}

/**
 * Same tuple building as the AIPPageGeoReference overload, but the crop origin is passed in
 * explicitly.
 */
private fun createRcToGcTransform(cropMinX: Double, cropMinY: Double, geoRefPoints: Set<GeoRefPoint>, forCroppedCoords: Boolean): AffineTransformation {
    val refPointTuples = geoRefPoints.map {
        if (forCroppedCoords) {
            doubleArrayOf(it.longitude, it.latitude, it.x - cropMinX, it.y - cropMinY)
        } else {
            doubleArrayOf(it.longitude, it.latitude, it.x, it.y)
        }
    }
    return createRcToGcTransform(refPointTuples)
}

private fun createGeoCorners(width: Double, height: Double, rcToGc: AffineTransformation): GeoCorners {
    // Corners are produced in UL, LL, LR, UR order, the order GeoCorners receives them in.
    val gcUl = rcToGc.transform(Coordinate(0.0, 0.0), Coordinate())
    val gcLl = rcToGc.transform(Coordinate(0.0, height), Coordinate())
    val gcLr = rcToGc.transform(Coordinate(width, height), Coordinate())
    val gcUr = rcToGc.transform(Coordinate(width, 0.0), Coordinate())
    return GeoCorners(
        GeoPoint(gcUl.x, gcUl.y),
        GeoPoint(gcLl.x, gcLl.y),
        GeoPoint(gcLr.x, gcLr.y),
        GeoPoint(gcUr.x, gcUr.y),
    )
}
