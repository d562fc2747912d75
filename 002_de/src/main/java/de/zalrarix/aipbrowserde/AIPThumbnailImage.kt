/*
 * Holds a thumbnail's id, its size as a Long, and its raw image bytes.
 */
package de.zalrarix.aipbrowserde

data class AIPThumbnailImage(
    val id: String,
    val imgSize: Long,
    val image: ByteArray
)
