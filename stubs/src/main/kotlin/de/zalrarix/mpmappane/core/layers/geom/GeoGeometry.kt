// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: what a geometry layer draws.
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope

abstract class GeoGeometry {
    internal abstract fun render(scope: VCDrawScope, alpha: Float)
}
