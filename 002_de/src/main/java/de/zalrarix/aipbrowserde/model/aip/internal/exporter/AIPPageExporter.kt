/*
 * Declares the page-export operations. One writes a rotated page image. One crops a page image to
 * its geo-reference for a chosen target type. One combines page images into a single PDF. Each
 * call appends its messages to the caller's list and returns the resulting path or paths.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import kotlinx.io.files.Path

internal interface AIPPageExporter {

    fun exportPageImage(
        baseName: String,
        exportDir: Path,
        pageImageBytes: ByteArray,
        rotationOffset: Int,
        messagelist: MutableList<AIPModelMessage>
    ): Path

    fun exportCroppedGeoreferencedPageImage(
        baseName: String, icaoCode: String?, exportDir: Path, pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference, geoRefType: GeoRefType, messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean = false, verbose: Boolean = true, writeToFile: Boolean = true
    ): Pair<String?, Map<Path, ByteArray>>

    fun exportPageImagesAsPDF(
        baseName: String,
        exportDir: String,
        pageImgFitWidth: Double,
        pageImgFitHeight: Double,
        pdfPageInfos: MutableList<PDFPageInfo>,
        messagelist: MutableList<AIPModelMessage>
    ): Path
}
