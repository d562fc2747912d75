// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: the state of a map pane and its layers.
package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpmappane.vcmap.layers.VCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vmap.MapState
import de.zalrarix.mpmappane.vmap.RasterCoordinate
import de.zalrarix.mpmappane.vmap.Viewport
import de.zalrarix.mpmappane.vmap.WebMercator
import de.zalrarix.mpmappane.vmap.WorldCoordinate
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapEventHandler
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The layers, drawn in the order they were added. */
data class MapContent(val layers: Map<String, VCMapLayer>)

/** A map showing [center] in the middle at [scale] (display length to Web-Mercator length) until told otherwise. */
class VCMapPane(center: GeoCoordinate, scale: Double) {
    private val _mapState = MutableStateFlow(MapState(Viewport(0, 0, 96.0, scale,
        WebMercator.toProjectedCoordinate(center.lonDeg, center.latDeg), RelativePosition(0.5, 0.5), true, center.ellipsoid)))
    val mapState = _mapState.asStateFlow()

    private val _mapContentState = MutableStateFlow(MapContent(emptyMap()))
    val mapContentState = _mapContentState.asStateFlow()

    /** Counts the redraws asked for by the layers. */
    internal val redraws = MutableStateFlow(0)

    fun addLayer(key: String, layer: VCMapLayer) {
        layer.onRedrawRequested = { redraws.update { it + 1 } }
        _mapContentState.update { MapContent(it.layers + (key to layer)) }
    }

    fun disposeLayers() {
        _mapContentState.value.layers.values.forEach { it.onRedrawRequested = null }
        _mapContentState.value = MapContent(emptyMap())
    }

    fun setUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint: Boolean) =
        updateViewport { copy(useRelativeDisplayRefPoint = useRelativeDisplayRefPoint) }

    fun setDisplayRefPoint(displayRefPoint: RelativePosition) = updateViewport { copy(displayRefPoint = displayRefPoint) }

    fun setWorldRefPoint(worldRefPoint: WorldCoordinate) = updateViewport { copy(worldRefPoint = worldRefPoint) }

    fun setScale(scale: Double) = updateViewport { copy(scale = scale) }

    fun zoomIn() = updateViewport { copy(scale = scale * 2) }

    fun zoomOut() = updateViewport { copy(scale = scale / 2) }

    internal fun setDisplay(width: Int, height: Int, screenResolution: Double) =
        updateViewport { copy(width = width, height = height, screenResolution = screenResolution) }

    /** Moves the map with the pointer by [deltaX], [deltaY] display pixels. */
    internal fun pan(deltaX: Double, deltaY: Double) = updateViewport {
        copy(worldRefPoint = WorldCoordinate(worldRefPoint.x - deltaX * metersPerPixel, worldRefPoint.y + deltaY * metersPerPixel))
    }

    /** Hands a click at display pixel [x], [y] to the layers' event handlers, topmost first, until one takes it. */
    internal fun select(x: Double, y: Double) = handle(x, y) { select(it) }

    /** Hands a drag step to the layers' event handlers, topmost first, until one takes it. */
    internal fun move(x: Double, y: Double, deltaX: Double, deltaY: Double, id: Long) = handle(x, y) { move(it, deltaX, deltaY, id) }

    private fun handle(x: Double, y: Double, event: AbstractVMapEventHandler.(CoordinateTriple) -> Boolean): Boolean {
        val state = mapState.value
        val location = CoordinateTriple(state.viewport.toGeoCoordinate(RasterCoordinate(x, y)))
        return mapContentState.value.layers.values.reversed().filterIsInstance<GeoGeometryVCMapLayer>().any { layer ->
            layer.eventHandler?.let { handler ->
                handler.mapState = state
                handler.event(location)
            } ?: false
        }
    }

    private fun updateViewport(change: Viewport.() -> Viewport) = _mapState.update { MapState(it.viewport.change()) }
}
