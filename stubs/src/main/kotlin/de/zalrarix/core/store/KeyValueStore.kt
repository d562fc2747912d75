// A replacement for the maker's library de.zalrarix.core.store, written from the program's callers:
// a persistent string/int/boolean key-value store.
package de.zalrarix.core.store

interface KeyValueStore {
    val keys: Set<String>
    fun getString(key: String, defaultValue: String): String
    fun getStringOrNull(key: String): String?
    fun putString(key: String, value: String)
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getBooleanOrNull(key: String): Boolean?
    fun putBoolean(key: String, value: Boolean)
    fun remove(key: String)
}
