/*
 * Builds a MapManager only when the key-value store holds a "MapBoxAccessToken" entry. It
 * configures a MapTileSourceManager from map_configurations.json in the given root directory, plus
 * release and tile-URL properties, and then forwards map commands to that manager. configure must
 * run before start. Until it builds a manager, isActive is false and every forwarding call does
 * nothing, because each one goes through the nullable _mapManager. Map selection keys are turned
 * into tile source ids through a fixed table.
 */
package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.ServerUrls
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.mpcore.boot.injection.Injector
import de.zalrarix.mpcore.boot.injection.InjectorContext
import de.zalrarix.mpcore.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

class MapModelImpl : MapModel, KoinComponent {

    /**
     * Root injector context, used only to obtain the MapTileSourceManager inside configure.
     */
    private val mainContext: InjectorContext = Injector.get().rootContext()

    private val appModel: AppModel by inject()

    private val keyValueStore: KeyValueStore by inject()

    /**
     * Only these two selection keys are recognised; setMapSelection looks the key up here.
     */
    private val mapTileSourceIds: Map<String, String> = mapOf(
        "Satellite" to "MB-Satellite",
        "Streets" to "MB-Streets"
    )

    /**
     * Assigned only inside configure's token branch; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapTileSourceManager: MapTileSourceManager

    private var _mapManager: MapManager? = null

    val mapManager: MapManager?
        get() = _mapManager

    override val isActive: Boolean
        get() = _mapManager != null

    // Maps are only available when a MapBox access token has been stored.
    internal fun configure(mapRootDir: String, coroutineScope: CoroutineScope) {
        // Only the presence of the key is checked here, so a blank stored token still builds a
        // manager, just without the token property.
        if(keyValueStore.keys.contains("MapBoxAccessToken")) {
            val auxProperties: HashMap<String, String> = HashMap()

            // If the config or its release section is missing, this falls back to "undefined", so
            // the user agent can end up as "undefined/undefined".
            val appname: String = appModel.appModelState.value.config?.release?.appname ?: "undefined"
            auxProperties["release.appname"] = appname
            val version: String = appModel.appModelState.value.config?.release?.version ?: "undefined"
            auxProperties["release.version"] = version
            auxProperties["mapTilesUrl"] = ServerUrls.mapTiles
            auxProperties["mapSatelliteTilesUrl"] = ServerUrls.mapSatelliteTiles
            val mapboxAccessToken: String = keyValueStore.getString("MapBoxAccessToken", "")
            if (mapboxAccessToken.isNotBlank()) {
                auxProperties["MapBoxAccessToken"] = mapboxAccessToken
            }
            val mapsConfig: File = File(File(mapRootDir), "map_configurations.json")

            mapTileSourceManager = MapTileSourceManager.get(mainContext)
            mapTileSourceManager.configure(mapsConfig, 100_000_000, auxProperties)
            // Joins the two release properties with a slash, e.g. appname "X" and version "2" give
            // "X/2".
            val userAgent: String = auxProperties["release.appname"] + "/" + auxProperties["release.version"]
            val client: OkHttpClient = mapTileSourceManager.sharedClient
            val vcGraphics: VCGraphics = CmpGraphics
            // This assignment is what makes isActive true; calling configure again replaces any
            // earlier manager.
            _mapManager = MapManager(
                client,
                userAgent,
                coroutineScope,
                vcGraphics,
                mapTileSourceManager
            )
        }
    }

    /**
     * Does nothing when configure found no token.
     */
    internal fun start() {
        _mapManager?.let {
            it.start()
        }
    }

    internal fun stop() {
        _mapManager?.let {
            it.stop()
        }
    }

    override fun setEditable(editable: Boolean) {
        _mapManager?.let {
            it.setEditable(editable)
        }
    }

    override fun setShowChartOverlay(showChartOverlay: Boolean) {
        _mapManager?.let {
            it.setShowChartOverlay(showChartOverlay)
        }
    }

    override fun setMapSelection(mapSelectionKey: String) {
        // The safe call skips evaluating the argument when no manager exists. With a manager,
        // "Streets" maps to "MB-Streets", and an unknown key throws a NullPointerException from
        // the !! operator.
        _mapManager?.setMapTileSourceId(mapTileSourceIds[mapSelectionKey]!!)
    }

    override fun removePeephole() {
        _mapManager?.let {
            it.removePeephole()
        }
    }

    override fun setCenterLocation(lonDeg: Double, latDeg: Double) {
        _mapManager?.let {
            it.setCenterLocation(lonDeg, latDeg)
        }
    }

    override fun setScale(scale: Double) {
        _mapManager?.let {
            it.setScale(scale)
        }
    }

    override fun resetCenterLocationAndScale() {
        _mapManager?.let {
            it.resetCenterLocationAndScale()
        }
    }

    override fun zoomInOnMap() {
        _mapManager?.let {
            it.zoomIn()
        }
    }

    override fun zoomOutOnMap() {
        _mapManager?.let {
            it.zoomOut()
        }
    }

    /**
     * Passes the key, bytes, corners and projection flag through unchanged.
     */
    override fun setGeoImage(imageKey: Any, imageBytes: ByteArray, imageCorners: GeoCorners, hasCompatibleProjections: Boolean) {
        _mapManager?.let {
            it.setGeoImage(imageKey, imageBytes, imageCorners, hasCompatibleProjections)
        }
    }

    override fun disposeGeoImage() {
        _mapManager?.let {
            it.disposeGeoImage()
        }
    }

}
