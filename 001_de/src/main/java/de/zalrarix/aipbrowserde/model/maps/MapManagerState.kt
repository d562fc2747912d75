/*
 * Holds the chosen map tile source, if any, and an overlay-muting flag.
 */
package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.mpmappane.maps.model.sources.MapTileSource

data class MapManagerState(
	val mapTileSource: MapTileSource? = null,
	val muteOverlayLayers: Boolean = false
)
