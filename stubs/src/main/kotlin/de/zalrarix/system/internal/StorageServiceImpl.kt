// A replacement for the maker's de.zalrarix.system library: storage directories under the user's home directory.
package de.zalrarix.system.internal

import de.zalrarix.system.StorageService
import java.io.File

class StorageServiceImpl : StorageService {
    private var rootDir: File? = null

    /** Sets the private root; a relative [rootDir] (e.g. ".AIPBrowserDE") is taken relative to the user's home. */
    fun init(rootDir: String) {
        this.rootDir = File(rootDir).let { if (it.isAbsolute) it else File(userHome, rootDir) }
    }

    override fun privateStoragePath(subDir: String?): String? =
        rootDir?.let { root -> createdPath(if (subDir == null) root else File(root, subDir)) }

    override fun publicStoragePath(subDir: String): String? = createdPath(File(userHome, subDir))

    private val userHome: File
        get() = File(System.getProperty("user.home"))

    private fun createdPath(dir: File): String? = if (dir.isDirectory || dir.mkdirs()) dir.absolutePath else null
}
