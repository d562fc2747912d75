// A replacement for the maker's de.zalrarix.core.store.internal.KeyValueStoreImpl: the store kept in a
// java.util.Properties file, read when it is opened and written after every change.
package de.zalrarix.core.store.internal

import de.zalrarix.core.store.KeyValueStore
import java.io.File
import java.util.Properties

class KeyValueStoreImpl private constructor(private val prefFile: File?) : KeyValueStore {
    private val properties = Properties().apply {
        if (prefFile != null && prefFile.isFile) prefFile.inputStream().use { load(it) }
    }

    override val keys: Set<String>
        get() = synchronized(this) { properties.stringPropertyNames() }

    override fun getString(key: String, defaultValue: String): String = getStringOrNull(key) ?: defaultValue

    override fun getStringOrNull(key: String): String? = synchronized(this) { properties.getProperty(key) }

    override fun putString(key: String, value: String) = change { properties.setProperty(key, value) }

    override fun getInt(key: String, defaultValue: Int): Int = getStringOrNull(key)?.toIntOrNull() ?: defaultValue

    override fun putInt(key: String, value: Int) = putString(key, value.toString())

    override fun getBooleanOrNull(key: String): Boolean? = getStringOrNull(key)?.toBooleanStrictOrNull()

    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    override fun remove(key: String) = change { properties.remove(key) }

    private fun change(block: () -> Unit) = synchronized(this) {
        block()
        prefFile?.outputStream()?.use { properties.store(it, null) }
        Unit
    }

    companion object {
        /** The store kept in the file [prefFilePath]; without a path it lives in memory only. */
        fun instance(prefFilePath: String?): KeyValueStore = KeyValueStoreImpl(prefFilePath?.let { File(it) })
    }
}
