// A replacement for the maker's library de.zalrarix.core.files.kxio, written from the program's callers:
// helpers on kotlinx.io.files.Path over the system file system.
package de.zalrarix.core.files.kxio

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString
import okio.Path.Companion.toPath
import java.io.File

fun Path.readString(): String = SystemFileSystem.source(this).buffered().use { it.readString() }

/** Creates or overwrites the file. */
fun Path.writeString(text: String) = SystemFileSystem.sink(this).buffered().use { it.writeString(text) }

/** Creates or overwrites the file. */
fun Path.writeBytes(bytes: ByteArray) = SystemFileSystem.sink(this).buffered().use { it.write(bytes) }

fun Path.isDirectory(): Boolean = SystemFileSystem.metadataOrNull(this)?.isDirectory == true

fun Path.toFile(): File = File(toString())

fun Path.toOkioPath(): okio.Path = toString().toPath()
