/*
 * Immutable state pairing an optional map tile source with an overlay-muting flag.
 */
package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.mpcore.maps.model.sources.MapTileSource

data class MapManagerState(
    val mapTileSource: MapTileSource<*>? = null,
    val muteOverlayLayers: Boolean = false
)
