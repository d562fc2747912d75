// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: a layer of geometries and markers.
package de.zalrarix.mpmappane.vcmap.layers.geom

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.GeoGeometry
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcmap.layers.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapEventHandler

/** Draws its geometries; the map pane hands the pointer events to its event handler. */
open class GeoGeometryVCMapLayer(id: String, graphics: VCGraphics) : VCMapLayer(id, graphics) {
    var geoGeometries: List<GeoGeometry> = emptyList()
        private set

    internal var eventHandler: AbstractVMapEventHandler? = null
        private set

    fun setEventHandler(eventHandler: AbstractVMapEventHandler) {
        this.eventHandler = eventHandler
    }

    fun setGeoGeometries(geoGeometries: Array<out GeoGeometry>) {
        this.geoGeometries = geoGeometries.toList()
    }

    fun removeGeoGeometries() {
        geoGeometries = emptyList()
    }

    override fun render(mapDrawScope: VCDrawScope) {
        geoGeometries.forEach { it.render(mapDrawScope, opacity) }
    }
}

class GeoGeometryGroup(private val elements: List<GeoGeometry>) : GeoGeometry() {
    override fun render(scope: VCDrawScope, alpha: Float) = elements.forEach { it.render(scope, alpha) }
}

/** Draws [symbol] (display pixels around 0,0) turned by [rotation] degrees at [point], in each of [styles]. */
open class GeoMarker(
    private val point: GeoCoordinate,
    private val symbol: VCPath,
    private val rotation: Double,
    private val styles: List<VCShapeStyle>,
) : GeoGeometry() {
    override fun render(scope: VCDrawScope, alpha: Float) {
        val position = scope.viewport.toDisplayCoordinate(point)
        scope.drawScope.translate(position.x.toFloat(), position.y.toFloat()) {
            rotate(rotation.toFloat(), Offset.Zero) {
                styles.forEach { it.draw(this, symbol, alpha) }
            }
        }
    }
}
