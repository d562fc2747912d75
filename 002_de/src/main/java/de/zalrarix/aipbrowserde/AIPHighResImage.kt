/*
 * Image row with raw bytes, byte size and two ISO date strings.
 */
package de.zalrarix.aipbrowserde

data class AIPHighResImage(
    val id: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val imgSize: Long,
    val image: ByteArray
)
