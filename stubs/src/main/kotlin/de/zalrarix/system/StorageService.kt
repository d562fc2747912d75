// A replacement for the maker's de.zalrarix.system library: the app's storage directories.
package de.zalrarix.system

interface StorageService {
    /**
     * The app's private root directory, or [subDir] inside it; created if missing. Null before the root is set or
     * when the directory cannot be created.
     */
    fun privateStoragePath(subDir: String? = null): String?

    /** A user-visible directory [subDir] in the user's home directory; created if missing, null if that fails. */
    fun publicStoragePath(subDir: String): String?
}
