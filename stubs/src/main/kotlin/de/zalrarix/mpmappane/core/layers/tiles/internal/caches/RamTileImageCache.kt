// A plain stand-in for the maker's rendering engine de.zalrarix.mpmappane: decoded map tiles kept in memory.
package de.zalrarix.mpmappane.core.layers.tiles.internal.caches

import io.github.reactivecircus.cache4k.Cache

/** Keeps the most recently used 1000 tiles. */
class RamTileImageCache<T : Any> {
    private val cache = Cache.Builder<Any, T>().maximumCacheSize(1000).build()

    fun clear() = cache.invalidateAll()

    internal operator fun get(key: Any): T? = cache.get(key)

    internal operator fun set(key: Any, value: T) = cache.put(key, value)
}
