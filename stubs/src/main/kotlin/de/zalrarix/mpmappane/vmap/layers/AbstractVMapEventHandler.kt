// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: pointer events the map pane hands a layer.
package de.zalrarix.mpmappane.vmap.layers

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.vmap.MapState

/** The pointer position on the map. */
class CoordinateTriple(val location: GeoCoordinate)

/**
 * [select] gets a click, [move] each drag step (deltas in display pixels, [move]'s id the same for one drag); `true`
 * takes the event, so the map does not pan. [mapState] is the state of the map at the event.
 */
abstract class AbstractVMapEventHandler {
    lateinit var mapState: MapState
        internal set

    open fun select(location: CoordinateTriple): Boolean = false

    open fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean = false
}
