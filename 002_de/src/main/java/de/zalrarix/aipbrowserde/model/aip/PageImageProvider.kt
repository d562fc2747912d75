/*
 * Declares fit width and height for page images, conversion from page bytes to image bytes, and
 * clearing.
 */
package de.zalrarix.aipbrowserde.model.aip

interface PageImageProvider {

    val pageImgFitWidth: Double

    val pageImgFitHeight: Double

    suspend fun pageBytesToImgBytes(pageBytes: ByteArray?, pageId: String?): ByteArray?

    fun clear()
}
