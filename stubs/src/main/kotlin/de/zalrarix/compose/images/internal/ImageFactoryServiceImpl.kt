// A replacement for the maker's de.zalrarix.compose library: builds Compose images over Skia.
package de.zalrarix.compose.images.internal

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import de.zalrarix.compose.images.ImageFactoryService
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ImageFactoryServiceImpl : ImageFactoryService {
    override fun imageBitmapFromBytes(bytes: ByteArray?): ImageBitmap =
        Image.makeFromEncoded(requireNotNull(bytes) { "No image bytes." }).toComposeImageBitmap()

    override fun imageBitmapFromArgb(argb: IntArray, width: Int, height: Int): ImageBitmap {
        // An ARGB int stored little-endian gives the bytes B, G, R, A.
        val pixels = ByteBuffer.allocate(argb.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        pixels.asIntBuffer().put(argb)
        val bitmap = Bitmap()
        bitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
        bitmap.installPixels(pixels.array())
        return bitmap.asComposeImageBitmap()
    }
}
