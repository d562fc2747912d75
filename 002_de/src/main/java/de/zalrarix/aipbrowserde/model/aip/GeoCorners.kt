/*
 * Holds the four corner points of an area and lazily derives the axis-aligned rectangle that
 * encloses them, caching it after the first read.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoCorners")
data class GeoCorners(val upperLeft: GeoPoint, val lowerLeft: GeoPoint, val lowerRight: GeoPoint, val upperRight: GeoPoint) {

    // Cached bounding box, computed on first access.
    private var _boundingBox: GeoRectangle? = null

    /**
     * Takes the minimum and maximum longitude and latitude over all four corners, so a tilted
     * outline still gets a full enclosing box; corner longitudes 8, 9, 10 and 11 give the range 8
     * to 11.
     */
    val boundingBox: GeoRectangle
        get() {
            if (_boundingBox == null)
                _boundingBox = GeoRectangle(
                    minOf(upperLeft.longitude, lowerLeft.longitude, lowerRight.longitude, upperRight.longitude),
                    minOf(upperLeft.latitude, lowerLeft.latitude, lowerRight.latitude, upperRight.latitude),
                    maxOf(upperLeft.longitude, lowerLeft.longitude, lowerRight.longitude, upperRight.longitude),
                    maxOf(upperLeft.latitude, lowerLeft.latitude, lowerRight.latitude, upperRight.latitude)
                )
            return _boundingBox!!
        }
}
