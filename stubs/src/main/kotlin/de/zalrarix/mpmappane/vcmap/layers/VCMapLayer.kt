// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: the base of the map layers.
package de.zalrarix.mpmappane.vcmap.layers

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics

/** A layer of a VCMapPane; it asks for a new frame through [onRedrawRequested] when its content has changed. */
abstract class VCMapLayer(val id: String, val graphics: VCGraphics) {
    var opacity = 1.0f
        set(value) {
            field = value
            onRedrawRequested?.invoke()
        }

    var onRedrawRequested: (() -> Unit)? = null

    abstract fun render(mapDrawScope: VCDrawScope)
}
