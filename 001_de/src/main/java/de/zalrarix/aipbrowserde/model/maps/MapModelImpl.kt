/*
 * Implements the app's MapModel on top of a MapManager that exists only after configure finds a
 * MapBoxAccessToken entry in the key-value store. configure gathers release details from the app
 * config, sets up a MapTileSourceManager from a JSON file under the map root directory, and builds
 * the MapManager with a shared HTTP client and a user agent made from those details. start, stop
 * and every MapModel call except isActive forward to that manager through a null check. Before
 * configure, or when the entry is absent, they all do nothing and isActive is false.
 */
package de.zalrarix.aipbrowserde.model.maps

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.engineFactory
import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.CoroutineScope
import okio.Path.Companion.toPath
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MapModelImpl: MapModel, KoinComponent {

	private val appModel: AppModel by inject()
	private val keyValueStore: KeyValueStore by inject()

	private lateinit var mapTileSourceManager: MapTileSourceManager
	private var _mapManager: MapManager? = null

	/**
	 * Maps UI selection keys to tile source ids; setMapSelection only accepts these two keys.
	 */
	private val mapTileSourceIds: Map<String, String> = mapOf("Satellite" to "MB-Satellite", "Streets" to "MB-Streets")

	private val httpClient: HttpClient = HttpClient(engineFactory) {

		install(HttpTimeout) {
			requestTimeoutMillis = 30_000
			connectTimeoutMillis = 5_000
		}
		// Retries up to five times on server error responses, waiting the same delay between
		// attempts.
		install(HttpRequestRetry) {
			retryOnServerErrors(maxRetries = 5)
			constantDelay()
		}

	}

	val mapManager: MapManager?
		get() = this._mapManager

	override fun isActive(): Boolean = this._mapManager != null

	internal fun configure(mapRootDir: String, coroutineScope: CoroutineScope) {
		// Only the presence of the key is checked here, so a stored but blank token still builds a
		// manager, just without a token in the properties.
		if (this.keyValueStore.keys.contains("MapBoxAccessToken")){
			// ...the access token was found in the storage. Configure the manager...
			var auxProperties: HashMap<String, String?> = HashMap<String, String?>()

			// When the config or its release section is missing, the name and version fall back to
			// "undefined" and the build to empty.
			auxProperties["release.appname"] = this.appModel.appModelState.value.config?.release?.appname ?: "undefined"
			auxProperties["release.version"] = this.appModel.appModelState.value.config?.release?.version ?: "undefined"
			auxProperties["release.build"] = this.appModel.appModelState.value.config?.release?.build ?: ""

			val accessToken = this.keyValueStore.getString("MapBoxAccessToken", "")
			if (accessToken.isNotBlank()) {
				auxProperties["MapBoxAccessToken"] = accessToken
			}

			val mapsConfigFile = mapRootDir.toPath() / "map_configurations.json"
			// mapTileSourceManager is lateinit and is assigned only inside this branch.
			this.mapTileSourceManager = MapTileSourceManager.create(engineFactory = engineFactory)
			this.mapTileSourceManager.configure(
				mapsConfigFile = mapsConfigFile,
				byteCacheMaxSize = 100_000_000, // 100MB
				tokens = auxProperties
			)

			val build: String = auxProperties["release.build"] ?: ""
			// For example, appname "App", version "1.2" and build "7" give "App/1.2-7"; an empty
			// build gives "App/1.2".
			val userAgent: String = "${auxProperties["release.appname"]}/${auxProperties["release.version"]}" + if (build.isNotBlank()) {"-$build"} else ""

			// The manager is assigned last, so isActive turns true only after the tile source
			// manager has been configured.
			this._mapManager = MapManager(this.httpClient, userAgent, coroutineScope, CmpGraphics, this.mapTileSourceManager)

		}
	}

	internal fun start() {
		this._mapManager?.let {
			it.start()
		}
	}
	internal fun stop() {
		this._mapManager?.let {
			it.stop()
		}
	}

	override fun setEditable(editable: Boolean) {
		this._mapManager?.setEditable(editable)
	}
	override fun setDisplayDensity(density: Double) {
		this._mapManager?.setDisplayDensity(density)
	}
	override fun setBottomOverlayHeight(pixels: Double) {
		this._mapManager?.setBottomOverlayHeight(pixels)
	}
	override fun setShowChartOverlay(showChartOverlay: Boolean) {
		this._mapManager?.setShowChartOverlay(showChartOverlay)
	}
	override fun setMapSelection(mapSelectionKey: String) {
		this._mapManager?.let {
			// Any key other than Satellite or Streets makes the !! throw; with no manager, the
			// lookup is not reached.
			it.setMapTileSourceId(this.mapTileSourceIds[mapSelectionKey]!!)
		}
	}
	override fun removePeephole() {
		this._mapManager?.removePeephole()
	}
	override fun setCenterLocation(lonDeg: Double, latDeg: Double) {
		this._mapManager?.setCenterLocation(lonDeg, latDeg)
	}
	override fun setScale(scale: Double) {
		this._mapManager?.setScale(scale)
	}
	override fun resetCenterLocationAndScale() {
		this._mapManager?.resetCenterLocationAndScale()
	}
	override fun zoomInOnMap() {
		this._mapManager?.zoomIn()
	}
	override fun zoomOutOnMap() {
		this._mapManager?.zoomOut()
	}
	override fun setGeoImage(imageKey: Any, imageBytes: ByteArray, imageCorners: GeoCorners, hasCompatibleProjections: Boolean) {
		this._mapManager?.setGeoImage(imageKey, imageBytes, imageCorners, hasCompatibleProjections)
	}
	override fun disposeGeoImage() {
		this._mapManager?.disposeGeoImage()
	}
}
