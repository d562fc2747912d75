/*
 * Bundles what is known about one page for export: section names, title, page, an optional geo
 * reference, pixel size and a PDF flag.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference

/**
 * The image is a function, so its bytes are produced only when a caller invokes it.
 */
data class PDFPageInfo(
    val sections: List<String>,
    val title: String,
    val page: AIPPage,
    val pageGeoReference: AIPPageGeoReference?,
    val image: () -> ByteArray,
    val isPDF: Boolean,
    val width: Int,
    val height: Int

)
