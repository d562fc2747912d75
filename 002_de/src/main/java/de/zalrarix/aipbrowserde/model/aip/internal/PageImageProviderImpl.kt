/*
 * Turns stored page bytes into displayable image bytes. PDF pages are rendered to PNG at the
 * configured fit size through an injected renderer factory, while other formats pass through
 * untouched. Rendered results live in a bounded in-memory cache keyed by page id, which clear()
 * empties.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.core.pdf.PDFImageFormat
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.PDFSize
import io.github.reactivecircus.cache4k.Cache
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class PageImageProviderImpl(
    override val pageImgFitWidth: Double,
    override val pageImgFitHeight: Double,
) : PageImageProvider, KoinComponent {

    private val pdfPageRendererFactory: PDFPageRendererFactory by inject()

    /**
     * Holds at most 100 rendered pages, and cache4k evicts entries beyond that limit.
     */
    private val pageImageCache: Cache<String, ByteArray> = Cache
        .Builder<String, ByteArray>()
        .maximumCacheSize(100L)
        .build()

    override fun clear() {
        pageImageCache.invalidateAll()
    }

    // Non-PDF page bytes are returned unchanged; PDF pages are rendered to PNG and cached per page id.
    override suspend fun pageBytesToImgBytes(pageBytes: ByteArray?, pageId: String?): ByteArray? =
        if (pageBytes == null) null
        else if (!isPDF(pageBytes)) pageBytes
        else {
            // A PDF page needs a non-null id to serve as the cache key, so a null id throws here.
            val pageId = pageId!!
            pageImageCache.get(pageId) ?: kotlin.run {
                val bytes = try {
                    val renderer = pdfPageRendererFactory.create(
                        bytes = pageBytes,
                        config = PDFPageRendererConfig(PDFImageFormat.PNG)
                    )
                    // Only the first page layout (index 0) of the PDF is rendered.
                    renderer.renderToImage(
                        pageLayoutIx = 0, fitSize = PDFSize(pageImgFitWidth, pageImgFitHeight)
                    )
                        .asEncodedImageBytes()
                } catch (e: Exception) {
                    log.error(e) { "Failed to render page image for pageId $pageId." }
                    // A render failure returns null and nothing is cached, so the next call for
                    // that page tries again.
                    null
                }
                bytes?.also { pageImageCache.put(pageId, it) }
            }
        }

    private companion object {
        val log: Logger = logging()
    }

}
