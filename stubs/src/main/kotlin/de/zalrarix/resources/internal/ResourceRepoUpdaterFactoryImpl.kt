// A replacement for the maker's de.zalrarix.resources library: hands on to the mpcore ResourceRepoUpdater.
package de.zalrarix.resources.internal

import de.zalrarix.mpcore.resources.ResourceRepoUpdater
import java.io.File

class ResourceRepoUpdaterFactoryImpl {
    fun create(dirPath: String): ResourceRepoUpdater = ResourceRepoUpdater(File(dirPath))
}
