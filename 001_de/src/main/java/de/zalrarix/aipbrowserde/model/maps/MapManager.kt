/*
 * Keeps a VCMapPane's layer stack in step with a MapManagerState flow. The stack holds a
 * background tile layer for the selected map tile source, a graticule, a chart image layer, and a
 * GeoRefLayer and AerodromeLocationsLayer fed by the AIP model. Setters such as setMapTileSourceId
 * and muteOverlayLayers write into the flow. After start(), a collector on the main dispatcher
 * answers each new state in updateMap by disposing all layers and re-adding them in a fixed order,
 * while a change of display density rebuilds the graticule and the stack directly. A file-level
 * RAM tile cache backs the background layer and is emptied on source configuration changes, on
 * stop() and in clearAllCaches().
 */
package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.aipbrowserde.model.maps.layers.routes.AerodromeLocationsLayer
import de.zalrarix.aipbrowserde.model.maps.layers.routes.GeoRefLayer
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.gis.GIS
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.layers.graticule.GraticuleMapLayer
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridLabelMode
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridNotation
import de.zalrarix.mpmappane.vcmap.layers.graticule.latitudeWithHemisphere
import de.zalrarix.mpmappane.vcmap.layers.graticule.longitudeWithHemisphere
import de.zalrarix.mpmappane.vcmap.layers.images.GeoImageCorners
import de.zalrarix.mpmappane.vcmap.layers.images.ImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.tiles.TileImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.tiles.MapTileDataManager
import de.zalrarix.mpmappane.vmap.layers.tiles.SimpleMapTileDataManager
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

private val log: Logger = logging()

/**
 * Top-level, so one cache is shared by all MapManager instances and outlives any single background
 * layer; updateMap, stop and clearAllCaches empty it.
 */
private val backgroundMapRamTileImageCache: RamTileImageCache<VCImage> = RamTileImageCache<VCImage>()

/**
 * Keys under which the layers are registered in the map pane; doMuteOverlayLayers tells the
 * background layer apart by this key.
 */
private const val KEY_BACKGROUND_MAP_LAYER: String = "background-map"
private const val KEY_GRATICULE_LAYER: String = "graticule-layer"
private const val KEY_IMAGE_LAYER: String = "image-layer"
private const val KEY_GEOREF_LAYER: String = "georef-layer"
private const val KEY_AERODROME_LAYER: String = "aerodrome-layer"

class MapManager (
    private val httpClient: HttpClient,
    private val userAgent:String,
    private val coroutineScope: CoroutineScope,
    val graphics: VCGraphics,
    private val mapTileSourceManager: MapTileSourceManager
): KoinComponent
{
    // Koin's inject is a lazy delegate, but it is resolved during construction because geoRefLayer
    // and aerodromeLocationsLayer are built from it.
    private val aipModel by inject<AIPModel>()

    private val ellipsoid = GIS.ellipsoidFactory.WGS84

    private val defaultLocation = ellipsoid.createGeoCoordinate(10.447683, 51.163375)  // Germany
    private val defaultScale = 0.0000002  // Scale for Germany

    // Given to every layer except the background map while muteOverlayLayers is true, so muted
    // overlays become fully transparent.
    private var mutedOpacity: Float = 0.0f  // Opacity value when the map layers are muted
    private val unmutedOpacity: Float = 1.0f  // Opacity value when the map layers are unmuted

    private var isEditable : Boolean = false  // True if the map is editable, false if it is read-only

    // Single source of the tile source and the mute flag; StateFlow drops updates equal to the
    // current value, so writing an unchanged state triggers no rebuild.
    private val _mapManagerState = MutableStateFlow(MapManagerState())
    val mapManagerState: StateFlow<MapManagerState> = _mapManagerState.asStateFlow()

    val mapPane = VCMapPane(defaultLocation, defaultScale)

    // Factor handed to withRenderScale each time updateMap creates a tile data manager for a new
    // source.
    val renderScale = 2.0

    // Inherits the caller's context, job included, but runs on Main.immediate, so the collector
    // and the layers it creates touch the pane on the main thread without a redispatch when
    // already there.
    private val mapScope = CoroutineScope(coroutineScope.coroutineContext + Dispatchers.Main.immediate)

    private var backgroundMapLayer: TileImageVCMapLayer? = null
    // Source the current backgroundMapLayer was built from; updateMap compares each new source
    // against it with hasSameConfig to decide whether the layer can be kept.
    var mapTileSource: MapTileSource? = null

    private var graticuleMapLayer: GraticuleMapLayer? = null

    // Null until setDisplayDensity accepts a first positive value; until then no graticule exists
    // and addLayers skips it.
    private var displayDensity: Double? = null
    // Kept so a graticule rebuilt by setDisplayDensity starts with the current inset.
    private var bottomOverlayHeight: Double = 0.0

    private val imageLayer = ImageVCMapLayer("image-layer", graphics)
    // The predicate is read by the layer itself: editing is on only while isEditable is true and
    // the chart image shows no hole, so editable true with a peephole open still reads as false.
    private val geoRefLayer = GeoRefLayer("georef-layer", mapScope, aipModel, ellipsoid, { isEditable && !imageLayer.isShowingHole() }, graphics)
    private val aerodromeLocationsLayer = AerodromeLocationsLayer("aerodrome-layer", mapScope, aipModel, ellipsoid, graphics)

    // The setter applies the opacities at once, and the changed state also makes the collector
    // rebuild the layers, which calls doMuteOverlayLayers again.
    var muteOverlayLayers: Boolean
        get() = mapManagerState.value.muteOverlayLayers
        set(muteOverlayLayers) {
            _mapManagerState.update { state ->
                state.copy(muteOverlayLayers = muteOverlayLayers)
            }

            doMuteOverlayLayers()
        }

    private fun doMuteOverlayLayers() {
        // Walks only the layers currently in the pane, so it must run after addLayers, which is
        // why every rebuild path calls it last.
        mapPane.mapContentState.value.layers.forEach { (key, layer) ->
            if (key != "background-map") {
                layer.setOpacity(if (muteOverlayLayers) mutedOpacity else unmutedOpacity)
            }
        }
    }

    // Until this is called, setter changes are stored in the state but never applied to the pane;
    // collect does not return, so the coroutine lives as long as mapScope.
    fun start() {
        mapScope.launch {
            // Rebuild the map layers on every state change
            mapManagerState.collect { updateMap() }
        }
    }

    // Leaves the state collector running; only the pane's layers and the shared RAM cache are
    // dropped.
    fun stop() {
        mapPane.disposeLayers()  // Disposes all layers
        backgroundMapRamTileImageCache.clear()  // Clear the static map tile RAM cache
    }

    fun clearAllCaches() {
        // The HDD cache is cleared first. If that throws, the error is logged and the RAM cache
        // is still cleared.
        try {
            // Clear the map tile HDD cache
            mapTileSourceManager.clearCache()
        } catch (e: Exception) {
            log.error(e) { "Clearing the map tile disk cache failed." }
        }

        // Clear the static map tile RAM cache
        backgroundMapRamTileImageCache.clear()
    }

    fun setMapTileSourceId(selectedMapTileSourceId: String) {
        updateMapTileSource(selectedMapTileSourceId)
    }

    // Non-positive and unchanged densities return early, e.g. 0.0 or a repeated 3.5; otherwise a
    // new graticule scaled in pixels per millimeter replaces the old one and the whole stack is
    // rebuilt outside the state flow.
    fun setDisplayDensity(density: Double) {
        if (density <= 0.0) {
            return
        }

        if (displayDensity == density) {
            return
        }

        displayDensity = density

        val graticuleMapLayer2 = GraticuleMapLayer("graticule-layer", graphics, densityPixelsPerMillimeter = density, allowIdentify = true)

        graticuleMapLayer2.notation = GridNotation.DMS
        graticuleMapLayer2.labelMode = GridLabelMode.ALONG_BORDER
        graticuleMapLayer2.formatLongitude = ::longitudeWithHemisphere
        graticuleMapLayer2.formatLatitude = ::latitudeWithHemisphere

        // Carries over the inset from setBottomOverlayHeight, which may arrive before the first
        // density.
        graticuleMapLayer2.contentInsetBottom = bottomOverlayHeight

        graticuleMapLayer = graticuleMapLayer2

        this.mapPane.disposeLayers()

        addLayers()
        doMuteOverlayLayers()
    }

    // Negative heights are clamped, so -8.0 is stored as 0.0; with no graticule yet, the value is
    // only stored for the one setDisplayDensity creates.
    fun setBottomOverlayHeight(pixels: Double) {
        val value = pixels.coerceAtLeast(minimumValue = 0.0)

        if (bottomOverlayHeight == value) {
            return
        }

        bottomOverlayHeight = value

        graticuleMapLayer?.let { layer ->
            layer.contentInsetBottom = value
            layer.onRedrawRequested?.invoke()
        }
    }

    fun setEditable(editable: Boolean) {
        isEditable = editable
        // Redraw is needed because the layer sees isEditable only through its predicate.
        geoRefLayer.onRedrawRequested?.invoke()
    }

    fun setShowChartOverlay(showChartOverlay: Boolean) {
        imageLayer.visible = showChartOverlay
    }

    fun removePeephole() {
        imageLayer.removeHole()
    }

    // Pins the display reference point to the pane's middle and turns the geographic position into
    // the world reference point with the viewport's current projection, so the given point lands
    // at the pane center.
    fun setCenterLocation(
        lonDeg: Double,
        latDeg: Double
    ) {
        mapPane.useRelativeDisplayRefPoint = true  // Allows to define the position of the reference point as a fraction of the map pane size
        mapPane.displayRefPoint = RelativePosition(0.5, 0.5)  // Center of the map pane

        mapPane.worldRefPoint = mapPane.mapState.value.viewport.projection.toProjectedCoordinate(
            lonDeg = lonDeg,
            latDeg = latDeg
        )
    }

    fun setScale(scale: Double) {
        mapPane.setScale(scale)
    }

    // Returns to the view the pane was constructed with.
    fun resetCenterLocationAndScale() {
        setCenterLocation(defaultLocation.lonDeg, defaultLocation.latDeg)
        setScale(defaultScale)
    }

    fun zoomIn() {
        mapPane.zoomIn()
    }

    fun zoomOut() {
        mapPane.zoomOut()
    }

    // Holds at most one image, since earlier ones are cleared first; each GeoCorners
    // latitude/longitude pair becomes a WGS84 coordinate with longitude passed first.
    fun setGeoImage(imageKey: Any, imageBytes: ByteArray, imageCorners: GeoCorners, hasCompatibleProjections: Boolean = false) {
        imageLayer.clearGeoImages()

        val geoCoordinateImageCorners = GeoImageCorners(
            upperLeft = ellipsoid.createGeoCoordinate(
                lonDeg = imageCorners.upperLeft.longitude,
                latDeg = imageCorners.upperLeft.latitude
            ),
            lowerLeft = ellipsoid.createGeoCoordinate(
                lonDeg = imageCorners.lowerLeft.longitude,
                latDeg = imageCorners.lowerLeft.latitude
            ),
            lowerRight = ellipsoid.createGeoCoordinate(
                lonDeg = imageCorners.lowerRight.longitude,
                latDeg = imageCorners.lowerRight.latitude
            ),
            upperRight = ellipsoid.createGeoCoordinate(
                lonDeg = imageCorners.upperRight.longitude,
                latDeg = imageCorners.upperRight.latitude
            )
        )

        imageLayer.addGeoImage(imageKey, imageBytes, geoCoordinateImageCorners, hasCompatibleProjections)
    }

    fun disposeGeoImage() {
        imageLayer.clearGeoImages()
    }

    // Adds the background first, then graticule, chart image, georef and aerodrome layers; the two
    // optional layers are skipped while null.
    private fun addLayers() {
        backgroundMapLayer?.let { layer -> mapPane.addLayer("background-map", layer) }
        graticuleMapLayer?.let { layer -> mapPane.addLayer("graticule-layer", layer) }
        mapPane.addLayer("image-layer", imageLayer)
        mapPane.addLayer("georef-layer", geoRefLayer)
        mapPane.addLayer("aerodrome-layer", aerodromeLocationsLayer)
    }

    // Runs for each emitted state; every path disposes the pane's layers and ends in addLayers
    // followed by doMuteOverlayLayers.
    private fun updateMap() {
        // Remove all layers first
        mapPane.disposeLayers()

        val newMapTileSource = mapManagerState.value.mapTileSource

        // When a layer already exists and the new source hasSameConfig as the old one, only a
        // re-add happens, keeping the tile layer and its cached tiles; a changed config or no
        // layer yet builds a new one.
        if (newMapTileSource != null) {
            // Keep the old layer if the map tile source configuration is unchanged
            if (backgroundMapLayer != null && newMapTileSource.hasSameConfig(mapTileSource!!)) {
                addLayers()  // Re-add all layers to the map pane

                doMuteOverlayLayers()

                return
            }

            // Emptied before the new layer starts using it, so the shared cache holds no tiles
            // fetched for the previous source.
            backgroundMapRamTileImageCache.clear()

            mapTileSource = newMapTileSource

            // Tiles load through the injected HttpClient with the given user agent, in a scope
            // derived from the constructor's coroutineScope.
            val mapTileDataManager: MapTileDataManager = SimpleMapTileDataManager(
                httpClient = httpClient,
                userAgentString = userAgent,
                mapTileSource = newMapTileSource.withRenderScale(renderScale),
                parentCoroutineScope = coroutineScope
            )

            backgroundMapLayer = TileImageVCMapLayer("background-map", mapTileDataManager, backgroundMapRamTileImageCache, graphics)
        }
        else {
            // A null source leaves the pane without a background map; the overlays are still added
            // below.
            backgroundMapLayer = null

            log.error { "No map tile source available." }
        }

        addLayers()

        doMuteOverlayLayers()
    }

    // A blank id, or one for which getMapTileSource throws, ends with a null source in the state
    // and an error log, which updateMap answers by dropping the background map; a valid id returns
    // right after storing its source.
    private fun updateMapTileSource(selectedMapTileSourceId: String) {
        try {
            if (selectedMapTileSourceId.isNotBlank()) {
                val mapTileSource = mapTileSourceManager.getMapTileSource(selectedMapTileSourceId)

                _mapManagerState.update { state ->
                    state.copy(mapTileSource = mapTileSource)
                }

                return
            }
        }
        catch (e: Exception) {
            log.error(e) { "No valid map tile source selection: $selectedMapTileSourceId" }
        }

        _mapManagerState.update { state ->
            state.copy(mapTileSource = null)
        }

        log.error { "No valid map tile source selection: $selectedMapTileSourceId" }
    }
}
