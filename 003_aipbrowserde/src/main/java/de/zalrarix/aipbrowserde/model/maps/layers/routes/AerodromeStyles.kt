/*
 * Holds the colours and stroke styles for aerodrome markers, built once from the first VCGraphics
 * passed to styles and then reused by the layer and every marker.
 */
package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.mpmappane.vcgraphics.VCGraphics

class AerodromeStyles private constructor(graphics: VCGraphics) {

    val s = 3
    val w = 3.0

    val STANDARD_AERODROME_POINT_COLOR = graphics.colors.blue

    val SELECTED_AERODROME_POINT_COLOR = graphics.colors.red


    /**
     * The stroke width is s times w, so 3 × 3.0 = 9.0. The fill is transparent, so only the ring
     * shows.
     */
    val STANDARD_AERODROME_POINT_SHAPE_STYLE = listOf(
        graphics.fillStyle(fill = graphics.colors.transparent),
        graphics.strokeStyle(color = STANDARD_AERODROME_POINT_COLOR, width = s * w),
    )

    /**
     * Identical to the standard style except for the red stroke colour.
     */
    val SELECTED_AERODROME_POINT_SHAPE_STYLE = listOf(
        graphics.fillStyle(fill = graphics.colors.transparent),
        graphics.strokeStyle(color = SELECTED_AERODROME_POINT_COLOR, width = s * w),
    )

    companion object {
        // Created once on first use and shared afterwards.
        fun styles(graphics: VCGraphics): AerodromeStyles {
            // A later call with a different graphics object still returns the instance built from
            // the first one.
            if (_styles == null) {
                _styles = AerodromeStyles(graphics)
            }
            return _styles!!
        }
    }
}

/**
 * File-level holder for the shared instance, null until styles is first called.
 */
private var _styles: AerodromeStyles? = null
