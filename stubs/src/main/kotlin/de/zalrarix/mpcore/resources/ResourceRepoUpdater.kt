// A replacement for the maker's de.zalrarix.mpcore library: the index of a folder of published resource files.
package de.zalrarix.mpcore.resources

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest

/** Keeps [INDEX_FILE_NAME] in [repoDir] up to date: name, size and SHA-256 of every other file in it. */
class ResourceRepoUpdater(private val repoDir: File) {
    fun updateRepo() {
        val files = repoDir.listFiles { file -> file.isFile && file.name != INDEX_FILE_NAME }!!.sortedBy { it.name }
        val index = buildJsonArray {
            files.forEach { file ->
                addJsonObject {
                    put("name", file.name)
                    put("size", file.length())
                    put("sha256", MessageDigest.getInstance("SHA-256").digest(file.readBytes()).toHexString())
                }
            }
        }
        File(repoDir, INDEX_FILE_NAME).writeText(Json { prettyPrint = true }.encodeToString(index))
    }

    companion object {
        const val INDEX_FILE_NAME = "resource-repo.json"
    }
}
