// A replacement for the maker's de.zalrarix.core.pdf.pdfbox.PDFPageRendererFactoryPDFBoxImpl: renders with Apache PDFBox.
package de.zalrarix.core.pdf.pdfbox

import de.zalrarix.core.pdf.PDFPageImage
import de.zalrarix.core.pdf.PDFPageRenderer
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.PDFSize
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import kotlin.math.min

/**
 * Each renderToImage call reloads the PDF from the bytes, swaps crop-box sides for quarter-turned
 * pages, and renders RGB at the largest scale fitting fitSize.
 */
class PDFPageRendererFactoryPDFBoxImpl : PDFPageRendererFactory {
    override fun create(bytes: ByteArray, config: PDFPageRendererConfig): PDFPageRenderer =
        object : PDFPageRenderer {
            override fun renderToImage(pageLayoutIx: Int, fitSize: PDFSize): PDFPageImage =
                Loader.loadPDF(bytes).use { document ->
                    val page = document.getPage(pageLayoutIx)
                    // The renderer draws the crop box turned by the page rotation.
                    val turned = page.rotation % 180 != 0
                    val width = if (turned) page.cropBox.height else page.cropBox.width
                    val height = if (turned) page.cropBox.width else page.cropBox.height
                    val scale = min(fitSize.width / width, fitSize.height / height)
                    PDFPageImage(
                        PDFRenderer(document).renderImage(pageLayoutIx, scale.toFloat(), ImageType.RGB),
                        config.imageFormat
                    )
                }
        }
}
