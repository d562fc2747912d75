/*
 * Fits affine mappings from raster pixel coordinates to longitude/latitude out of a page's
 * reference points. These mappings yield geo corners, bounds and raster geo references. Reference
 * points become (lon, lat, x, y) tuples, optionally shifted by the crop origin, and all go through
 * one private builder. createPreTransformInfo and createPreTransformPageGeoReference describe a
 * possibly rotated page as a north-up image with two reference points. toRasterGeoReference
 * handles that case in its two-point branch.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.gis.geotiff.OriginLocation
import de.zalrarix.core.gis.geotiff.RasterGeoReference
import de.zalrarix.kts.support.affine.AffineTransformationBuilders
import kotlinx.collections.immutable.toPersistentList
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.AffineTransformationFactory
import org.locationtech.jts.geom.util.inverse
import org.locationtech.jts.geom.util.matrixEntries
import kotlin.math.roundToInt

/**
 * Transform to convert raw (map cropped) raster coordinates to geo coordinates.
 */
internal fun createRcToGcTransform(geoRef: AIPPageGeoReference, cropped: Boolean): AffineTransformation {
	// With cropped set, pixel positions become crop-relative, so a point at x = 250 with cropMinX
	// = 50 is used as x = 200.
	val refPointTuples = geoRef.refPoints
		.map { refPoint ->
			if (cropped) {
				doubleArrayOf(
					refPoint.longitude,
					refPoint.latitude,
					refPoint.x - geoRef.info.cropMinX,
					refPoint.y - geoRef.info.cropMinY,
				)
			} else {
				doubleArrayOf(
					refPoint.longitude,
					refPoint.latitude,
					refPoint.x,
					refPoint.y,
				)
			}
		}
	return createRcToGcTransform(refPointTuples)
}


/**
 * Create the TIF image info after enforcing a given geometry including north up.
 */
internal fun createPreTransformInfo(
	srcImageWidth: Double,
	srcImageHeight: Double,
	rcToGc: AffineTransformation,
): PreTransformInfo {
	// Get the geo bounding corners for the northup image.
	val geoCorners = createGeoCorners(
		width = srcImageWidth,
		height = srcImageHeight,
		rcToGc = rcToGc,
	)
	// The box encloses all four mapped corners, so for a tilted page it covers more than the page
	// itself.
	val geoBoundingBox = geoCorners.boundingBox
	val gb0 = Coordinate(geoBoundingBox.west, geoBoundingBox.north)
	val gb1 = Coordinate(geoBoundingBox.west, geoBoundingBox.south)
	val gb2 = Coordinate(geoBoundingBox.east, geoBoundingBox.south)
	val gb3 = Coordinate(geoBoundingBox.east, geoBoundingBox.north)
	// Get the image pixel coordinates for the bounding corners.
	val gcToRc = rcToGc.inverse
	// Mapping box corners back gives their positions in source pixels. Three corners suffice
	// because only the two edges from c0 are measured.
	val c0 = gcToRc.transform(gb0, Coordinate())
	val c1 = gcToRc.transform(gb1, Coordinate())
	val c3 = gcToRc.transform(gb3, Coordinate())
	// Get the adjusted image size.
	val adjImageHeight = c0.distance(c1).roundToInt()
	// Measuring in source pixels keeps the source resolution. With a 45° rotation and equal
	// scales, a 100 × 100 image gives edges of about 141.4 pixels, so 141 × 141.
	val adjImageWidth = c0.distance(c3).roundToInt()
	// Create a transform from geo coordinates to the raster coordinates of the north up image.
	val gcToRc2: AffineTransformation? = AffineTransformationFactory.createFromControlVectors(
		gb0,                                        // Upper left.
		gb1,                                        // Lower left.
		gb2,                                        // Lower right.
		Coordinate(0.0, 0.0),
		Coordinate(0.0, adjImageHeight.toDouble()),
		Coordinate(adjImageWidth.toDouble(), adjImageHeight.toDouble()),
	)
	// A null result, which JTS gives when the three source points are collinear, becomes an
	// IllegalArgumentException.
	requireNotNull(gcToRc2) {
		"Affine transformation gcToRc2 must not be null."
	}
	// JTS compose changes rcToGc itself and returns it, so the inverse above must be taken before
	// this line. The result maps source pixels through geo to north-up pixels.
	val rcToRc2 = rcToGc.compose(gcToRc2)
	// Create the reference points.
	val adjRefPoints = setOf(
		GeoRefPoint(
			longitude = gb0.x,
			latitude = gb0.y,
			x = 0.0,
			y = 0.0,
		),
		GeoRefPoint(
			longitude = gb2.x,
			latitude = gb2.y,
			x = adjImageWidth.toDouble(),
			y = adjImageHeight.toDouble(),
		),
	)
	// Create a new rcToGc transformation using the available reference points.
	val adjRcToGc = createRcToGcTransform(0.0, 0.0, adjRefPoints, cropped = false)
	// Both transforms are copied into the result. The reference points are the box's north-west
	// corner at pixel (0, 0) and south-east corner at (width, height).
	return PreTransformInfo(
		rcToRc2Transform = AffineTransformation(rcToRc2),
		adjImageWidth = adjImageWidth.toDouble(),
		adjImageHeight = adjImageHeight.toDouble(),
		adjRefPoints = adjRefPoints,
		rcToGcTransform = AffineTransformation(adjRcToGc),
	)
}


/**
 * Fits the transform to reference points shifted by the crop origin and measures the raster as the
 * crop extent.
 */
internal fun createGeoCorners(
	cropMinX: Double,
	cropMinY: Double,
	cropMaxX: Double,
	cropMaxY: Double,
	geoRefPoints: Set<GeoRefPoint>,
): GeoCorners {
	val rcToGc = createRcToGcTransform(cropMinX, cropMinY, geoRefPoints, cropped = true)
	val rasterWidth = cropMaxX - cropMinX
	val rasterHeight = cropMaxY - cropMinY
	return createGeoCorners(rasterWidth, rasterHeight, rcToGc)
}


/**
 * Each side is the average of the two corners on it. For example, upper-left longitude 10.0 and
 * lower-left 10.2 give west 10.1.
 */
internal fun createGeoAreaBounds(
	rasterWidth: Double,
	rasterHeight: Double,
	rcToGc: AffineTransformation,
): GeoRectangle {
	val gcUl = rcToGc.transform(Coordinate(0.0, 0.0), Coordinate())
	val gcLl = rcToGc.transform(Coordinate(0.0, rasterHeight), Coordinate())
	val gcLr = rcToGc.transform(Coordinate(rasterWidth, rasterHeight), Coordinate())
	val gcUr = rcToGc.transform(Coordinate(rasterWidth, 0.0), Coordinate())
	val minLon = (gcUl.x + gcLl.x) / 2
	val minLat = (gcLl.y + gcLr.y) / 2
	val maxLon = (gcUr.x + gcLr.x) / 2
	val maxLat = (gcUl.y + gcUr.y) / 2
	return GeoRectangle(
		west = minLon,
		south = minLat,
		east = maxLon,
		north = maxLat,
	)
}


/**
 * Creates a new geo reference file for the transformed TIF image that has no longer the possibility
 * of having a rotated geometry.
 */
internal fun createPreTransformPageGeoReference(
	geoRef: AIPPageGeoReference,
	preTransformInfo: PreTransformInfo? = null,
): AIPPageGeoReference {
	// Without precomputed info, it is derived from the crop size and the crop-relative transform.
	val info = preTransformInfo
		?: run {
			val croppedImageWidth = geoRef.info.cropMaxX - geoRef.info.cropMinX
			val croppedImageHeight = geoRef.info.cropMaxY - geoRef.info.cropMinY
			val rcToGc = createRcToGcTransform(geoRef, cropped = true)
			createPreTransformInfo(croppedImageWidth.toDouble(), croppedImageHeight.toDouble(), rcToGc)
		}
	val adjWidth = info.adjImageWidth.toInt()
	val adjHeight = info.adjImageHeight.toInt()
	// The whole adjusted image becomes the crop, so crop offsets are zero and the two north-up
	// points replace the originals.
	return AIPPageGeoReference(
		name = geoRef.name,
		info = geoRef.info.copy(
			imageWidth = adjWidth,
			imageHeight = adjHeight,
			cropMinX = 0,
			cropMinY = 0,
			cropMaxX = adjWidth,
			cropMaxY = adjHeight,
		),
		refPoints = info.adjRefPoints.toPersistentList(),
	)
}


/**
 * Generate a raster geo reference, which is usually written out in GeoTIFF format.
 */
internal fun AIPPageGeoReference.toRasterGeoReference(): RasterGeoReference =
	when (refPoints.size) {
		2 -> {
			// Two reference points use the "OUTER" origin location.
			val originLocation = OriginLocation.OUTER
			// The bounding box of the geo corners gives the resolution.
			val geoCorners = createGeoCorners(
				cropMinX = info.cropMinX.toDouble(),
				cropMinY = info.cropMinY.toDouble(),
				cropMaxX = info.cropMaxX.toDouble(),
				cropMaxY = info.cropMaxY.toDouble(),
				geoRefPoints = refPoints.toSet(),
			)
			val imageWidth = info.cropMaxX - info.cropMinX
			val imageHeight = info.cropMaxY - info.cropMinY
			val bb = geoCorners.boundingBox
			// A geo box from 8.0 to 9.0 over 1000 pixels gives 0.001 degrees per pixel.
			val resolutionX = (bb.east - bb.west) / imageWidth
			// South minus north makes this negative when south lies below north, matching rows
			// that count downward. For example, 50.0 to 49.5 over 500 rows gives -0.001.
			val resolutionY = (bb.south - bb.north) / imageHeight
			RasterGeoReference(
				originLocation = originLocation,
				resolutionX = resolutionX,
				resolutionY = resolutionY,
				minX = bb.west,
				maxY = bb.north,
			)
		}
		3 -> {
			// Three reference points use the full affine transformation matrix.
			val rcToGc = createRcToGcTransform(this, cropped = true)
			// The whole fitted matrix is passed on, so rotation is kept rather than reduced to a
			// bounding box.
			RasterGeoReference(rcToGc.matrixEntries)
		}
		else -> {
			// Any other count, including zero, is rejected.
			throw IllegalArgumentException("Wrong number of reference points.")
		}
	}


/**
 * Raster coordinates (tuple elements 2 and 3) are the source and geo coordinates (elements 0 and
 * 1) the target. Any failure, including a tuple shorter than four, is rethrown as
 * IllegalArgumentException.
 */
private fun createRcToGcTransform(refPointTuples: List<DoubleArray>): AffineTransformation {
	try {
		val rc = mutableListOf<Coordinate>()
		val gc = mutableListOf<Coordinate>()
		for (refPointTuple: DoubleArray in refPointTuples) {
			gc.add(Coordinate(refPointTuple[0], refPointTuple[1]))
			rc.add(Coordinate(refPointTuple[2], refPointTuple[3]))
		}
		return AffineTransformationBuilders(rc, gc).defaultAffineTransformation()
	} catch (e: Exception) {
		throw IllegalArgumentException("Failed to create the RC to GC transform.")
	}
}


/**
 * Mirrors the AIPPageGeoReference overload but takes the crop origin and points directly. The
 * offsets are ignored when cropped is false.
 */
private fun createRcToGcTransform(
	cropMinX: Double,
	cropMinY: Double,
	geoRefPoints: Set<GeoRefPoint>,
	cropped: Boolean,
): AffineTransformation {
	val refPointTuples = geoRefPoints
		.map { refPoint ->
			if (cropped) {
				doubleArrayOf(
					refPoint.longitude,
					refPoint.latitude,
					refPoint.x - cropMinX,
					refPoint.y - cropMinY,
				)
			} else {
				doubleArrayOf(
					refPoint.longitude,
					refPoint.latitude,
					refPoint.x,
					refPoint.y,
				)
			}
		}
	return createRcToGcTransform(refPointTuples)
}


/**
 * @param width Width in pixels.
 * @param height Height in pixels.
 * @param rcToGc RC to GC transform.
 */
private fun createGeoCorners(width: Double, height: Double, rcToGc: AffineTransformation): GeoCorners {
	// Raster y grows downward, so (0, 0) is upper left and (0, height) lower left.
	val gcUl = rcToGc.transform(Coordinate(0.0, 0.0), Coordinate())
	val gcLl = rcToGc.transform(Coordinate(0.0, height), Coordinate())
	val gcLr = rcToGc.transform(Coordinate(width, height), Coordinate())
	val gcUr = rcToGc.transform(Coordinate(width, 0.0), Coordinate())
	return GeoCorners(
		gcUl = GeoPoint(gcUl.x, gcUl.y),
		gcLl = GeoPoint(gcLl.x, gcLl.y),
		gcLr = GeoPoint(gcLr.x, gcLr.y),
		gcUr = GeoPoint(gcUr.x, gcUr.y),
	)
}
