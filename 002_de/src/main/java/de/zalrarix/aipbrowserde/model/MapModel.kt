/*
 * Declares what a map controller must support: choosing a map, editing, showing an overlay, moving
 * and zooming the view, and holding one geo-placed image.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.model.aip.GeoCorners

interface MapModel {
    val isActive: Boolean

    fun setMapSelection(mapSelectionKey: String)
    fun setEditable(editable: Boolean)
    fun setShowChartOverlay(showChartOverlay: Boolean)
    fun removePeephole()
    fun setCenterLocation(lonDeg: Double, latDeg: Double)
    fun setScale(scale: Double)
    fun resetCenterLocationAndScale()
    fun zoomInOnMap()
    fun zoomOutOnMap()
    /**
     * The image arrives as raw bytes with its corners; when hasCompatibleProjections is omitted it
     * is false.
     */
    fun setGeoImage(imageKey: Any, imageBytes: ByteArray, imageCorners: GeoCorners, hasCompatibleProjections: Boolean = false)
    fun disposeGeoImage()
}
