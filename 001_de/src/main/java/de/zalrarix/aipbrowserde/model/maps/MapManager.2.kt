package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.vcgraphics.VCImage

private val log: Logger = logging()

/**
 * Shared at file level, so every map manager in the process uses this one image cache.
 */
private val backgroundMapRamTileImageCache: RamTileImageCache<VCImage> = RamTileImageCache<VCImage>()

/**
 * Keys that identify the map layers.
 */
private const val KEY_BACKGROUND_MAP_LAYER: String = "background-map"
private const val KEY_GRATICULE_LAYER: String = "graticule-layer"
private const val KEY_IMAGE_LAYER: String = "image-layer"
private const val KEY_GEOREF_LAYER: String = "georef-layer"
private const val KEY_AERODROME_LAYER: String = "aerodrome-layer"
