// A replacement for the maker's de.zalrarix.core.images.getMetadata: reads the image size from the header with ImageIO.
package de.zalrarix.core.images

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class ImageMetadata(val width: Int, val height: Int)

fun getMetadata(bytes: ByteArray): ImageMetadata =
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
            ?: throw IllegalArgumentException("Unknown image format.")
        try {
            reader.input = input
            ImageMetadata(reader.getWidth(0), reader.getHeight(0))
        } finally {
            reader.dispose()
        }
    }
