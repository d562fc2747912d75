/*
 * Desktop implementations of page export, delegating to AWT and PDFBox helpers. Both subimage
 * functions go through the same cropping helper: rotation alone passes no geo-reference and no
 * pre-transform info. PDF export chooses its route from the page list.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import kotlinx.io.files.Path

internal fun createRotatedSubimage(
    pageImageBytes: ByteArray, rotationOffset: Int, format: String, description: String
): ByteArray = awt_createCroppedSubimage(
    pageImageBytes = pageImageBytes, geoRef = null, rotationOffset = rotationOffset, format = format, description = description, preTransformInfo = null
)

internal fun createCroppedSubimage(
    pageImageBytes: ByteArray, geoRef: AIPPageGeoReference, rotationOffset: Int, format: String, description: String, preTransformInfo: PreTransformInfo?
): ByteArray = awt_createCroppedSubimage(
    pageImageBytes = pageImageBytes, geoRef = geoRef, rotationOffset = rotationOffset, format = format, description = description, preTransformInfo = preTransformInfo
)

internal fun exportPageImagesAsPDF(baseName: String, exportDir: String, pageImgFitWidth: Double, pageImgFitHeight: Double, pdfPageInfos: MutableList<PDFPageInfo>, messagelist: MutableList<AIPModelMessage>): Path {
    // Folds with AND starting from true, so the result is true only when every page is a PDF; an
    // empty list also gives true.
    val purePDFExport = pdfPageInfos.fold(initial = true) { pure, pdfPageInfo -> pure and pdfPageInfo.isPDF }
    if (purePDFExport)
        return pdfbox_exportPagePDFsAsPDF(baseName, exportDir, pdfPageInfos, messagelist)
    // Mixed or non-PDF input is laid out as images using the fit width and height.
    return pdfbox_exportPageImagesAsPDF(baseName, exportDir, pageImgFitWidth, pageImgFitHeight, pdfPageInfos, messagelist)
}
