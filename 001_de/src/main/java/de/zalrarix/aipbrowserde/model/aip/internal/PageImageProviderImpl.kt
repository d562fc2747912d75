/*
 * Turns page bytes into image bytes: non-PDF input is returned unchanged, and PDF input is
 * rendered to a PNG of its first page, fitted to the configured width and height. Rendered images
 * go into a bounded cache keyed by page id, and clear() empties it. The renderer factory is
 * injected through Koin on first use.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.logging.logging
import de.zalrarix.core.pdf.PDFImageFormat
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.PDFSize
import io.github.reactivecircus.cache4k.Cache
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PageImageProviderImpl(
    override val pageImgFitWidth: Double,
    override val pageImgFitHeight: Double,
): PageImageProvider, KoinComponent {

    private val pdfPageRendererFactory: PDFPageRendererFactory by inject()
    /**
     * Holds at most 100 images keyed only by page id, so two different PDFs passed with the same
     * id share one entry.
     */
    private val pageImageCache: Cache<String, ByteArray> = Cache.Builder<String, ByteArray>()
        .maximumCacheSize(100L)
        .build()

    /**
     * Clear the page image cache.
     */
    override fun clear() {
        pageImageCache.invalidateAll()
    }

    /**
     * Null bytes give null. For a PDF, pageId must not be null, because the cache lookup asserts
     * it with !! and throws before any rendering.
     */
    override suspend fun pageBytesToImgBytes(pageBytes: ByteArray?, pageId: String?): ByteArray? {
        return pageBytes?.let {
            // This return leaves the whole function with the original bytes, so non-PDF images
            // never reach the cache.
            if (!it.isPDF()) return it

            // Use image from cache if available
            pageImageCache.get(pageId!!)?.let { return it }

            try {
                val rendererConfig = PDFPageRendererConfig(
                    imageFormat = PDFImageFormat.PNG,
                )
                pdfPageRendererFactory.create(pageBytes, rendererConfig).run {
                    val pageIndex = 0 // always the first page
                    val size = PDFSize(pageImgFitWidth, pageImgFitHeight)
                    renderToImage(pageIndex, size).asEncodedImageBytes()
                }
            } catch (ex: Exception) {
                log.error(ex) { "Failed to render page image for pageId $pageId." }
                // On failure null is returned and nothing is cached, so a later call with the same
                // id tries rendering again.
                null
            }?.also { imgBytes ->
                pageImageCache.put(pageId, imgBytes)
            }
        }
    }

    private companion object {
        val log = logging()
    }
}
