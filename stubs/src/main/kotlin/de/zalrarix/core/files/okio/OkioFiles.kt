// A replacement for the maker's library de.zalrarix.core.files.okio, written from the program's callers:
// helpers on okio paths and file systems; zipDirectory writes a zip with java.util.zip.
package de.zalrarix.core.files.okio

import okio.FileSystem
import okio.Path
import okio.buffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

val SystemFileSystem: FileSystem
    get() = FileSystem.SYSTEM

/** Creates or overwrites the file (UTF-8). */
fun Path.writeString(text: String) {
    FileSystem.SYSTEM.write(this) { writeUtf8(text) }
}

/** True if this path lies in [other] (or is it), after both are made absolute and normalised. */
fun Path.startsWith(other: Path): Boolean =
    toNioPath().toAbsolutePath().normalize().startsWith(other.toNioPath().toAbsolutePath().normalize())

/** Deletes everything inside [dir] and keeps [dir] itself. */
fun FileSystem.deleteContentRecursively(dir: Path) {
    list(dir).forEach { deleteRecursively(it) }
}

/**
 * Zips every directory and file below [source] into [zipFile]. Entry names are relative to [source];
 * with [prefixDirName] they start with the name of [source] ("<name>/...").
 */
fun zipDirectory(fileSystem: FileSystem, source: Path, zipFile: Path, prefixDirName: Boolean) {
    ZipOutputStream(fileSystem.sink(zipFile).buffer().outputStream()).use { zip ->
        fileSystem.listRecursively(source).sorted().forEach { path ->
            val relative = path.relativeTo(source).segments.joinToString("/")
            val entryName = if (prefixDirName) "${source.name}/$relative" else relative
            if (fileSystem.metadata(path).isDirectory) {
                zip.putNextEntry(ZipEntry("$entryName/"))
            } else {
                zip.putNextEntry(ZipEntry(entryName))
                fileSystem.source(path).buffer().use { it.inputStream().copyTo(zip) }
            }
            zip.closeEntry()
        }
    }
}

@JvmName("zipDirectoryOf")
fun FileSystem.zipDirectory(source: Path, zipFile: Path, prefixDirName: Boolean) =
    zipDirectory(this, source, zipFile, prefixDirName)
