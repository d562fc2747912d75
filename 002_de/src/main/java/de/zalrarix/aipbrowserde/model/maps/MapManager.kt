/*
 * Builds a VCMapPane from up to three layers: a tile-based background map, a georeferenced image
 * overlay and a GeoRefLayer. Choosing a tile source id stores the source in a state flow. The
 * collector started by start() rebuilds the layers through updateMap on each new state, so start
 * must run before a selection shows on the map. The mute flag lives in the same state. The
 * module-wide RAM tile cache is cleared when the source configuration changes, and also by stop
 * and clearAllCaches.
 */
package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.aipbrowserde.model.maps.layers.routes.GeoRefLayer
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpcore.maps.model.MapTileSourceManager
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.layers.images.GeoImageCorners
import de.zalrarix.mpmappane.vcmap.layers.images.ImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.tiles.TileImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.tiles.SimpleMapTileDataManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal val log: Logger = logging()

// RAM cache shared by the background map layers.
internal val backgroundMapRamTileImageCache = RamTileImageCache<VCImage>()

/**
 * Layer keys in the map pane; doMuteOverlayLayers treats every key except KEY_BACKGROUND_MAP_LAYER
 * as an overlay.
 */
internal const val KEY_BACKGROUND_MAP_LAYER = "background-map"
internal const val KEY_IMAGE_LAYER = "image-layer"
internal const val KEY_GEOREF_LAYER = "georef-layer"

@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "PrivatePropertyName")
class MapManager(
    private val sharedClient: OkHttpClient,
    private val userAgent: String,
    private val coroutineScope: CoroutineScope,
    val graphics: VCGraphics,
    private val mapTileSourceManager: MapTileSourceManager,
) : KoinComponent {

    /**
     * The initializer of geoRefLayer reads this lazy property, so Koin must be able to supply an
     * AIPModel when a MapManager is constructed.
     */
    private val aipModel: AIPModel by inject()
    private val ellipsoid = GISContext.get().ellipsoidFactory.createWGS84()
    /**
     * Arguments are longitude then latitude, the order setGeoImage also uses.
     */
    private val defaultLocation = ellipsoid.createGeoCoordinate(10.447683, 51.163375)
    private val defaultScale = 2.0E-7

    /**
     * Muted overlays get opacity 0.0 (fully transparent) and unmuted ones get 1.0.
     */
    private var minOpacity = 0.0f
    private val maxOpacity = 1.0f
    /**
     * The setter stores the flag in the state and applies the opacity at once. The state change
     * also reaches the collector from start(), whose rebuild applies the flag again.
     */
    var muteOverlayLayers: Boolean
        get() = _mapManagerState.value.muteOverlayLayers
        set(value) {
            _mapManagerState.update { it.copy(muteOverlayLayers = value) } // save value
            doMuteOverlayLayers()
        }

    private var isEditable = false

    private val _mapManagerState = MutableStateFlow(MapManagerState())
    val mapManagerState = _mapManagerState.asStateFlow()

    val mapPane = VCMapPane(defaultLocation, defaultScale)

    /**
     * Passed to withRenderScale when the background tile source is set up in updateMap.
     */
    val renderScale = 2.0
    var mapTileSource: MapTileSource<*>? = null
    private var backgroundMapLayer: TileImageVCMapLayer? = null
    private val imageLayer = ImageVCMapLayer(KEY_IMAGE_LAYER, graphics)
    /**
     * The lambda is evaluated on demand, so editing is possible only while setEditable(true) is in
     * force and the image layer shows no hole.
     */
    private val geoRefLayer = GeoRefLayer(KEY_GEOREF_LAYER, coroutineScope, aipModel, ellipsoid,
        isEditable = { isEditable && !imageLayer.isShowingHole() }, graphics = graphics
    )

    private fun doMuteOverlayLayers() {
        with(mapPane) {
            // Only layers already in the pane are affected, which is why updateMap calls this
            // after addLayers.
            mapContentState.value.layers.forEach { key, vcMapLayer ->
                if (key != KEY_BACKGROUND_MAP_LAYER) {// Only overlay layers
                    vcMapLayer.opacity = if (muteOverlayLayers) minOpacity else maxOpacity
                }
            }
        }
    }

    fun start() {
        // A StateFlow hands its current value to a new collector first, so updateMap runs once
        // right away and again on each later state.
        coroutineScope.launch {
            mapManagerState.collect {
                updateMap()
            }
        }
    }

    fun stop() {
        mapPane.disposeLayers()
        backgroundMapRamTileImageCache.clear()
    }

    fun clearAllCaches() {
        try {
            // The client may have no disk cache. A failure while clearing it is logged, and the
            // RAM cache is still cleared.
            sharedClient.cache?.evictAll()
        } catch (e: Exception) {
            log.error(e) { "Clearing the map tile disk cache failed." }
        }
        // Runs even if evicting the disk cache threw.
        backgroundMapRamTileImageCache.clear()
    }

    fun setMapTileSourceId(selectedMapTileSourceId: String) {
        updateMapTileSource(selectedMapTileSourceId)
    }

    fun setEditable(editable: Boolean) {
        isEditable = editable
        // Asks the layer to redraw so the isEditable lambda is read again. If no callback is set,
        // nothing is redrawn.
        geoRefLayer.onRedrawRequested?.invoke()
    }

    fun setShowChartOverlay(showChartOverlay: Boolean) {
        imageLayer.setVisible(showChartOverlay)
    }

    fun removePeephole() {
        imageLayer.removeHole()
    }

    /**
     * Centers the map on the provided geographical coordinates.
     *
     * @param lonDeg The longitude in degrees.
     * @param latDeg The latitude in degrees.
     */
    fun setCenterLocation(lonDeg: Double, latDeg: Double) {
        with(mapPane) {
            // The relative display point (0.5, 0.5) is the middle of the view. Mapping the
            // projected coordinate onto it puts the given lon/lat at the center.
            setUseRelativeDisplayRefPoint(true)
            setDisplayRefPoint(RelativePosition(0.5, 0.5))
            // Uses the projection of the current viewport, so the point is computed for the map as
            // it is now.
            val worldRefPoint = mapState.value.viewport.projection
                .toProjectedCoordinate(lonDeg, latDeg)
            setWorldRefPoint(worldRefPoint)
        }
    }

    /**
     * Sets the zoom scale of the map.
     */
    fun setScale(scale: Double) {
        mapPane.setScale(scale)
    }

    /**
     * Resets center and scale to defaults.
     */
    fun resetCenterLocationAndScale() {
        setCenterLocation(defaultLocation.lonDeg, defaultLocation.latDeg)
        setScale(defaultScale)
    }

    /**
     * Zooms the map in.
     */
    fun zoomIn() {
        mapPane.zoomIn()
    }

    /**
     * Zooms the map out.
     */
    fun zoomOut() {
        mapPane.zoomOut()
    }

    fun setGeoImage(
        imageKey: Any,
        imageBytes: ByteArray,
        imageCorners: GeoCorners,
        hasCompatibleProjections: Boolean = false,
    ) {
        // Clearing first means the layer holds at most the one image added below.
        imageLayer.clearGeoImages()

        val upperLeftCoordinate = ellipsoid.createGeoCoordinate(
            imageCorners.upperLeft.longitude,
            imageCorners.upperLeft.latitude
        )
        val lowerLeftCoordinate = ellipsoid.createGeoCoordinate(
            imageCorners.lowerLeft.longitude,
            imageCorners.lowerLeft.latitude
        )
        val lowerRightCoordinate = ellipsoid.createGeoCoordinate(
            imageCorners.lowerRight.longitude,
            imageCorners.lowerRight.latitude
        )
        val upperRightCoordinate = ellipsoid.createGeoCoordinate(
            imageCorners.upperRight.longitude,
            imageCorners.upperRight.latitude
        )

        // Corners are passed in the order upper-left, lower-left, lower-right, upper-right, which
        // must match the GeoImageCorners constructor.
        val geoImageCorners = GeoImageCorners(
            upperLeftCoordinate,
            lowerLeftCoordinate,
            lowerRightCoordinate,
            upperRightCoordinate
        )

        imageLayer.addGeoImage(imageKey, imageBytes, geoImageCorners, hasCompatibleProjections)
    }

    fun disposeGeoImage() {
        imageLayer.clearGeoImages()
    }

    private fun addLayers() {
        // When no tile source is set there is no background layer, and only the two overlays are
        // added.
        backgroundMapLayer?.let {
            mapPane.addLayer(KEY_BACKGROUND_MAP_LAYER, it)
        }
        mapPane.addLayer(KEY_IMAGE_LAYER, imageLayer)
        mapPane.addLayer(KEY_GEOREF_LAYER, geoRefLayer)
    }

    // Rebuilds the map layers. The background layer and its RAM cache are only renewed
    // when the configuration of the selected map tile source has changed.
    internal fun updateMap() {
        // Each rebuild removes every layer. The same imageLayer and geoRefLayer objects are added
        // again, and the background layer is reused unless it is rebuilt below.
        mapPane.disposeLayers()
        val newMapTileSource = mapManagerState.value.mapTileSource
        if (newMapTileSource != null) {
            // Example: choosing a source whose configuration matches the stored mapTileSource
            // keeps the layer and its cached tiles. A changed configuration, or no layer yet,
            // clears the cache and builds a new layer.
            if (backgroundMapLayer == null || !newMapTileSource.hasSameConfig(mapTileSource)) {
                backgroundMapRamTileImageCache.clear()
                mapTileSource = newMapTileSource
                newMapTileSource.withRenderScale(renderScale).also {
                    val mapTileDataManager =
                        SimpleMapTileDataManager(sharedClient, userAgent, it, coroutineScope)
                    backgroundMapLayer = TileImageVCMapLayer(
                        KEY_BACKGROUND_MAP_LAYER,
                        mapTileDataManager,
                        backgroundMapRamTileImageCache,
                        graphics
                    )
                }
            }
        } else {
            // Overlays are still added below, so the map shows them without a background.
            backgroundMapLayer = null
            log.error { "No map tile source available." }
        }

        addLayers()

        // New or re-added layers start at the layer's own opacity, so the mute state is applied
        // again here.
        doMuteOverlayLayers()
    }

    private fun updateMapTileSource(selectedMapTileSourceId: String) {
        // A blank id and a failed lookup both produce null.
        val mapTileSource = try {
            if (selectedMapTileSourceId.isNotBlank()) {
                mapTileSourceManager.getMapTileSource(selectedMapTileSourceId)
            } else null
        } catch (e: Exception) {
            log.error(e) { "No valid map tile source selection: $selectedMapTileSourceId" }
            null
        }

        // Storing null also triggers a rebuild through the collector, and that rebuild removes the
        // background layer.
        _mapManagerState.update { it.copy(mapTileSource = mapTileSource) }

        if (mapTileSource == null) {
            log.error { "No valid map tile source selection: $selectedMapTileSourceId" }
        }
    }
}
