// A replacement for the maker's de.zalrarix.core.gis.geotiff.RasterGeoReference/OriginLocation: the affine map from
// raster (column, row) to (longitude, latitude) that GeoTiffWriter writes into the GeoTIFF tags.
package de.zalrarix.core.gis.geotiff

enum class OriginLocation {
    /** The origin is the outer corner of the first pixel (GeoTIFF RasterPixelIsArea). */
    OUTER
}

class RasterGeoReference(
    /** [m00, m01, m02, m10, m11, m12]: lon = m00·col + m01·row + m02, lat = m10·col + m11·row + m12. */
    val matrixEntries: DoubleArray
) {
    /** North-up: resolutionY is negative (latitude falls with the row); minX/maxY is the upper left corner. */
    constructor(originLocation: OriginLocation, resolutionX: Double, resolutionY: Double, minX: Double, maxY: Double) :
            this(doubleArrayOf(resolutionX, 0.0, minX, 0.0, resolutionY, maxY))
}
