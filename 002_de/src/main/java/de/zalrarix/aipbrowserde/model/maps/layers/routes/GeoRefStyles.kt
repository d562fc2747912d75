/*
 * Holds the stroke and fill styles and the size factor for georeference markers, created once and
 * shared by every caller.
 */
package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.mpmappane.vcgraphics.VCGraphics

internal var _geoRefStyles: GeoRefStyles? = null

class GeoRefStyles private constructor(graphics: VCGraphics) {

  companion object {
    /**
     * The first call creates and caches the instance; later calls return it whatever graphics is
     * passed.
     */
    fun geoRefStyles(graphics: VCGraphics): GeoRefStyles {
      return _geoRefStyles ?: GeoRefStyles(graphics).also {
        _geoRefStyles = it
      }
    }
  }

  /**
   * Scale factor for marker size, stroke width and hit radius.
   */
  val s = 3

  val GEOREF_POINT_COLOR = graphics.colors.red

  val STANDARD_GEOREF_POINT_SHAPE_STYLE = listOf(
    graphics.fillStyle(graphics.colors.transparent),
    graphics.strokeStyle(GEOREF_POINT_COLOR, 1.0 * s)
  )
  val SELECTED_GEOREF_POINT_SHAPE_STYLE = STANDARD_GEOREF_POINT_SHAPE_STYLE
}
