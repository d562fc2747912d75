// A replacement for the maker's de.zalrarix.compose library: decoding, encoding and copying Compose images over Skia.
package de.zalrarix.compose.images

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Image

enum class EncodedImageFormat(internal val skiaFormat: org.jetbrains.skia.EncodedImageFormat) {
    PNG(org.jetbrains.skia.EncodedImageFormat.PNG),
    JPEG(org.jetbrains.skia.EncodedImageFormat.JPEG),
    WEBP(org.jetbrains.skia.EncodedImageFormat.WEBP),
}

/** The format for a file extension: "png", "jpg"/"jpeg" or "webp". */
fun encodedImageFormatFor(ext: String): EncodedImageFormat = when (ext.lowercase()) {
    "png" -> EncodedImageFormat.PNG
    "jpg", "jpeg" -> EncodedImageFormat.JPEG
    "webp" -> EncodedImageFormat.WEBP
    else -> throw IllegalArgumentException("Unsupported image format: $ext")
}

/** Null if the bytes cannot be decoded. */
fun decodeToImageBitmap(bytes: ByteArray): ImageBitmap? =
    try {
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    } catch (e: IllegalArgumentException) {
        null
    }

fun ImageBitmap.encodeToBytes(format: EncodedImageFormat, imageQuality: Int = 100): ByteArray? =
    Image.makeFromBitmap(asSkiaBitmap()).encodeToData(format.skiaFormat, imageQuality)?.bytes

/** Decodes these bytes and encodes them in [format]; null if either step fails. */
fun ByteArray.reEncodeToBytes(format: EncodedImageFormat, imageQuality: Int = 100): ByteArray? =
    try {
        Image.makeFromEncoded(this).encodeToData(format.skiaFormat, imageQuality)?.bytes
    } catch (e: IllegalArgumentException) {
        null
    }

/**
 * A new image: the [cropRectangle] of this one (all of it if null), turned clockwise by [rotation] degrees (0, 90,
 * 180, 270) and then mapped by [transform] (turned-image pixels to target pixels) into a [targetWidth] x
 * [targetHeight] image (default: the turned size) whose uncovered pixels are [backgroundColor] (transparent if null).
 */
fun ImageBitmap.copy(
    cropRectangle: IntRect? = null,
    rotation: Int = 0,
    targetWidth: Int? = null,
    targetHeight: Int? = null,
    transform: Matrix? = null,
    backgroundColor: Color? = null,
): ImageBitmap {
    val crop = cropRectangle ?: IntRect(0, 0, width, height)
    val turned = rotation % 180 != 0
    val turnedWidth = if (turned) crop.height else crop.width
    val turnedHeight = if (turned) crop.width else crop.height
    val w = targetWidth ?: turnedWidth
    val h = targetHeight ?: turnedHeight
    val result = ImageBitmap(w, h)
    Canvas(result).run {
        if (backgroundColor != null) drawRect(Rect(0f, 0f, w.toFloat(), h.toFloat()), Paint().apply { color = backgroundColor })
        if (transform != null) concat(transform)
        translate(turnedWidth / 2f, turnedHeight / 2f)
        rotate(rotation.toFloat())
        translate(-crop.width / 2f, -crop.height / 2f)
        drawImageRect(this@copy, IntOffset(crop.left, crop.top), IntSize(crop.width, crop.height),
            IntOffset.Zero, IntSize(crop.width, crop.height), Paint())
    }
    return result
}
