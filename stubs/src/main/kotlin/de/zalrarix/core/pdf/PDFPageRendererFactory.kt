// A replacement for the maker's de.zalrarix.core.pdf API: a factory for renderers that turn one PDF page into an image.
package de.zalrarix.core.pdf

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

interface PDFPageRendererFactory {
    fun create(bytes: ByteArray, config: PDFPageRendererConfig): PDFPageRenderer
}

interface PDFPageRenderer {
    /** Renders page pageLayoutIx (0-based) as large as fits into fitSize (pixels), keeping its aspect ratio. */
    fun renderToImage(pageLayoutIx: Int, fitSize: PDFSize): PDFPageImage
}

class PDFPageRendererConfig(val imageFormat: PDFImageFormat)

enum class PDFImageFormat { PNG }

data class PDFSize(val width: Double, val height: Double)

class PDFPageImage(private val image: BufferedImage, private val format: PDFImageFormat) {
    fun asEncodedImageBytes(): ByteArray = ByteArrayOutputStream().use { out ->
        ImageIO.write(image, format.name.lowercase(), out)
        out.toByteArray()
    }
}
