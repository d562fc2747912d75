// A replacement for the maker's de.zalrarix.compose library: builds Compose images.
package de.zalrarix.compose.images

import androidx.compose.ui.graphics.ImageBitmap

interface ImageFactoryService {
    /** Decodes encoded image bytes (PNG, JPEG, WebP …); throws if [bytes] is null or cannot be decoded. */
    fun imageBitmapFromBytes(bytes: ByteArray?): ImageBitmap

    /** An image from one ARGB int per pixel, row by row. */
    fun imageBitmapFromArgb(argb: IntArray, width: Int, height: Int): ImageBitmap
}
