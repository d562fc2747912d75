// A replacement for the maker's de.zalrarix.mpcore library: the map tile sources of the map configuration file.
package de.zalrarix.mpcore.maps.model

import de.zalrarix.mpcore.boot.injection.InjectorContext
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

/**
 * The map configuration file is JSON:
 * `{"mapTileSources": [{"id": …, "urlTemplate": …, "attribution": …, "tileSize": 256, "maxZoom": 19}, …]}`.
 * In its text each `${name}` is replaced by the value of property `name` given to [configure].
 */
class MapTileSourceManager private constructor() {
    @Serializable
    private class MapConfigurations(val mapTileSources: List<Entry>)

    @Serializable
    private class Entry(val id: String, val urlTemplate: String, val attribution: String, val tileSize: Int = 256, val maxZoom: Int = 19)

    private var mapTileSources: Map<String, MapTileSource<ByteArray>> = emptyMap()

    /** The HTTP client for all tile downloads; it caches up to the byteCacheMaxSize given to [configure] on disk. */
    lateinit var sharedClient: OkHttpClient
        private set

    /** Reads [configFile]; the tile cache goes into the folder "tile-cache" beside it. */
    fun configure(configFile: File, byteCacheMaxSize: Long, properties: Map<String, String>) {
        val configText = properties.entries.fold(configFile.readText()) { text, (name, value) -> text.replace("\${$name}", value) }
        mapTileSources = Json { ignoreUnknownKeys = true }.decodeFromString<MapConfigurations>(configText).mapTileSources
            .associate { it.id to MapTileSource(it.id, it.urlTemplate, it.attribution, it.tileSize, it.maxZoom) }
        sharedClient = OkHttpClient.Builder().cache(Cache(File(configFile.absoluteFile.parentFile, "tile-cache"), byteCacheMaxSize)).build()
    }

    /** Throws for an id the configuration file does not have. */
    fun getMapTileSource(id: String): MapTileSource<*> =
        mapTileSources[id] ?: throw IllegalArgumentException("Unknown map tile source: $id")

    companion object {
        fun get(context: InjectorContext): MapTileSourceManager = context.instance(MapTileSourceManager::class) { MapTileSourceManager() }
    }
}
