/*
 * Image row holding raw bytes, size, two ISO dates and x/y offsets.
 */
package de.zalrarix.aipbrowserde

data class AIPDeprecatedHighResImage(
    val id: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val imgSize: Long,
    val image: ByteArray,
    val xOffset: Long,
    val yOffset: Long
)
