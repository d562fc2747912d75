// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: fetches map tiles over OkHttp.
package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/** GETs the tiles from the source's URL template with [client] (and its cache), one request per tile at a time. */
class SimpleMapTileDataManager(
    private val client: OkHttpClient,
    private val userAgent: String,
    internal val source: MapTileSource<*>,
    private val scope: CoroutineScope,
) {
    private val loading = ConcurrentHashMap.newKeySet<String>()

    /** Calls [onLoaded] with the tile's bytes once they have come; a failed tile is asked for again on the next call. */
    internal fun load(zoom: Int, x: Int, y: Int, onLoaded: (ByteArray) -> Unit) {
        val url = source.tileUrl(zoom, x, y)
        if (!loading.add(url)) return
        scope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
                client.newCall(request).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    onLoaded(response.body.bytes())
                }
            } catch (e: Exception) {
                LoggerFactory.getLogger(SimpleMapTileDataManager::class.java).warn("Map tile $zoom/$x/$y: $e")
            } finally {
                loading.remove(url)
            }
        }
    }
}
