@file:JvmName("MapManagerKt")

package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.vcgraphics.VCImage

internal val log: Logger = logging()

// RAM cache shared by the background map layers.
internal val backgroundMapRamTileImageCache = RamTileImageCache<VCImage>()

internal const val KEY_BACKGROUND_MAP_LAYER = "background-map"
internal const val KEY_IMAGE_LAYER = "image-layer"
internal const val KEY_GEOREF_LAYER = "georef-layer"
