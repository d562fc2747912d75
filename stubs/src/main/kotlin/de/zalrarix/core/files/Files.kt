// A replacement for the maker's library de.zalrarix.core.files, written from the program's callers:
// file type sniffing by the leading magic bytes.
package de.zalrarix.core.files

private fun ByteArray.startsWith(vararg magic: Int): Boolean =
    size >= magic.size && magic.indices.all { this[it] == magic[it].toByte() }

/** "%PDF" */
fun ByteArray.isPDF(): Boolean = startsWith(0x25, 0x50, 0x44, 0x46)

@JvmName("isPDFOf")
fun isPDF(bytes: ByteArray): Boolean = bytes.isPDF()

fun ByteArray.isPNG(): Boolean = startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

fun ByteArray.isJPEG(): Boolean = startsWith(0xFF, 0xD8, 0xFF)
