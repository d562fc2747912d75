/*
 * Builds PDF exports of AIP pages with PDFBox, in three ways: merging single-page PDFs into one
 * file, drawing page images on A4-fitted pages behind a cover sheet with a section outline and
 * error pages, and writing one image as a georeferenced single-page PDF. The image export renders
 * PDF pages to bitmaps through pdfDocToImgBytes and builds its bookmark tree through
 * createOutlines, which shares one map of outline nodes across all pages. Georeferenced pages get
 * a viewport from createGeoViewport, whose GEO measure dictionary holds the four crop corners
 * mapped to WGS84. The cover sheet must be page 0, because the error list is appended to it after
 * all pages are done.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.sanitizeAsFilename
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.files.kxio.toFile
import de.zalrarix.core.images.getMetadata
import de.zalrarix.core.logging.logging
import de.zalrarix.kts.geom.Coordinate
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.measureTime
import kotlinx.io.files.Path
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.pdmodel.interactive.measurement.PDMeasureDictionary
import org.apache.pdfbox.pdmodel.interactive.measurement.PDViewportDictionary
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.util.Matrix

private val log = logging()


/**
 * This function creates a vector PDF from a given set of PDF page infos.
 * Rotation angles are respected when exporting a page in the result PDF.
 * Geo references and outlines are not included in the result PDF.
 *
 * Returns the path to the exported PDF.
 */
internal fun pdfbox_exportPagePDFsAsPDF(
    baseName: String,  // without ending
    exportDir: String,
    pdfPageInfos: List<PDFPageInfo>,
    messagelist: MutableList<AIPModelMessage>
): Path {
    // The path is returned even when the list is empty; in that case nothing is written and no
    // message is added.
    val path = Path(exportDir, "${baseName.sanitizeAsFilename()}.pdf")
    val duration = measureTime {
        val merger = PDFMergerUtility()
        if (pdfPageInfos.size >= 1) {
            // The first page's document becomes the merge target and every later page is appended
            // to it. The rotation is combined modulo 360 with floorMod, so an existing rotation of
            // 270 plus an offset of 180 gives 90, and a negative sum stays in the range 0..359.
            Loader.loadPDF(pdfPageInfos[0].image()).use { docTarget ->
                if (pdfPageInfos[0].page.rotationOffset != 0L)
                    docTarget.getPage(0).rotation = Math.floorMod(
                        docTarget.getPage(0).rotation + pdfPageInfos[0].page.rotationOffset.toInt(), 360
                    )
                for (num in 1 until pdfPageInfos.size) {
                    val pdfPageInfo = pdfPageInfos[num]
                    // Each source document is loaded, rotated in the same way as the first page,
                    // appended, and then closed by use before the next one is loaded.
                    Loader.loadPDF(pdfPageInfo.image()).use { docSource ->
                        if (pdfPageInfo.page.rotationOffset != 0L)
                            docSource.getPage(0).rotation = Math.floorMod(
                                docSource.getPage(0).rotation + pdfPageInfo.page.rotationOffset.toInt(), 360
                            )
                        merger.appendDocument(docTarget, docSource)
                    }
                }
                // The target is saved inside use, while it and its appended content are still
                // open.
                docTarget.save(path.toFile())
            }
            messagelist += AIPModelMessage(
                AIPModelMessageType.INFO,
                "Page export",
                "Selected pages exported to<br><small><i>$path</i></small>."
            )
        }
    }
    log.debug { "Exported single page PDFs as PDF $baseName with ${pdfPageInfos.size} pages in $duration." }
    return path
}


/**
 * Creates a PDF with a cover sheet followed by one page per page image.
 * PDF pages are rendered to images first. Pages which could not be exported
 * are replaced by an error page and listed on the cover sheet.
 *
 * Returns the path to the exported PDF.
 */
@OptIn(ExperimentalTime::class)
internal fun pdfbox_exportPageImagesAsPDF(
    baseName: String,  // without ending
    exportDir: String,
    pageImgFitWidth: Double,
    pageImgFitHeight: Double,
    pdfPageInfos: List<PDFPageInfo>,
    messagelist: MutableList<AIPModelMessage>
): Path {
    val path = Path(exportDir, "${baseName.sanitizeAsFilename()}.pdf")
    val duration = measureTime {
        PDDocument().use { document ->
            val a4Width = PDRectangle.A4.width
            val a4Height = PDRectangle.A4.height
            val documentOutline = PDDocumentOutline()
            document.documentCatalog.documentOutline = documentOutline
            val outlineMap: MutableMap<String, PDOutlineNode> = mutableMapOf()
            // The empty key stands for the outline root, and createOutlines looks it up as the
            // parent of top-level sections, so it must be present before the first call.
            outlineMap[""] = documentOutline
            val boldFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            val normalFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val titleFontSize = 16f
            val normalFontSize = 12f

            // Cover sheet
            val page = PDPage(PDRectangle(a4Width, a4Height))
            PDPageContentStream(document, page).use { stream ->
                stream.beginText()
                // Within a text object newLineAtOffset is relative to the previous line start, so
                // this line starts at (20, height - 40) and each later -20 moves one line down.
                printLine(stream, "AIP PDF Document Export", 20f, a4Height - 40f, boldFont, titleFontSize)
                printLine(stream, "Generated: ${Clock.System.now()}", 0f, -20f, normalFont, normalFontSize)
                stream.endText()
            }
            document.addPage(page)
            val pageOutline = PDOutlineItem().apply {
                val destination = PDPageFitWidthDestination()
                destination.setPage(page)
                setDestination(destination)
                setTitle("Cover sheet")
            }
            // The cover sheet's bookmark goes under a top-level "Cover" section.
            val currentOutline = createOutlines(documentOutline, outlineMap, listOf("Cover"))
            currentOutline.addLast(pageOutline)

            val pagesWithErrors: MutableList<String> = mutableListOf()
            pdfPageInfos.forEachIndexed { index, pdfPageInfo ->
                try {
                    val image = pdfPageInfo.image()
                    // PDF pages are rendered to PNG from their first page. If rendering yields
                    // null, the !! throws, and the catch below turns the page into an error page.
                    val pageImageBytes = if (pdfPageInfo.isPDF) {
                        log.debug { "Page ${pdfPageInfo.page.headline} is a PDF and will be converted to an image." }
                        Loader.loadPDF(image).use { pdDocument ->
                            pdfDocToImgBytes(pdDocument, pageImgFitWidth, pageImgFitHeight, 0, "png")
                        }!!
                    } else {
                        image
                    }
                    val pageImageMetadata = getMetadata(pageImageBytes)
                    val imgWidth = pageImageMetadata.width
                    val imgHeight = pageImageMetadata.height
                    // Fit the image into an A4 page in portrait or landscape orientation.
                    val imgToPdfScale = if (imgHeight > imgWidth)
                        min(a4Width / imgWidth, a4Height / imgHeight)
                    else
                        min(a4Height / imgWidth, a4Width / imgHeight)
                    val pageWidth = imgWidth * imgToPdfScale
                    val pageHeight = imgHeight * imgToPdfScale
                    val rotationOffset = pdfPageInfo.page.rotationOffset.toInt()
                    // A quarter turn swaps the page's width and height, so the rotated image still
                    // fills the page.
                    val flipSides = rotationOffset == 90 || rotationOffset == 270
                    val pdfPage = if (flipSides)
                        PDPage(PDRectangle(pageHeight, pageWidth))
                    else
                        PDPage(PDRectangle(pageWidth, pageHeight))
                    // The page box must equal the georeferenced image size at the same scale,
                    // within 0.001 pt, or the viewport would not line up. A failing require
                    // throws, and the page is replaced by an error page.
                    pdfPageInfo.pageGeoReference?.let { geoRef ->
                        require(abs(pdfPage.bBox.width - geoRef.info.pageImgWidth * imgToPdfScale) < 0.001) {
                            "Illegal page width for viewport transform."
                        }
                        require(abs(pdfPage.bBox.height - geoRef.info.pageImgHeight * imgToPdfScale) < 0.001) {
                            "Illegal page height for viewport transform."
                        }
                        // Uncropped mode places the viewport at the chart area's crop margins
                        // within the full page image.
                        pdfPage.viewports = listOf(createGeoViewport("ChartArea$index", geoRef, imgToPdfScale.toDouble(), false))
                    }
                    PDPageContentStream(document, pdfPage).use { contentStream ->
                        val pdImage = try {
                            // The failure is logged and rethrown so the outer catch still produces
                            // an error page and a message.
                            PDImageXObject.createFromByteArray(document, pageImageBytes, baseName)
                        } catch (e: Exception) {
                            log.error(e) { "Page ${pdfPageInfo.page.headline} could not be created." }
                            throw e
                        }
                        // Rotate the image around the origin and move it back onto the page.
                        val m = Matrix()
                        when (rotationOffset) {
                            90 -> m.translate(0f, pageWidth)
                            180 -> m.translate(pageWidth, pageHeight)
                            270 -> m.translate(pageHeight, 0f)
                            else -> {}
                        }
                        // The negative angle turns the image clockwise, the same direction as a
                        // PDF page's /Rotate value.
                        m.rotate(-Math.toRadians(rotationOffset.toDouble()))
                        contentStream.transform(m)
                        contentStream.drawImage(pdImage, 0f, 0f, pageWidth, pageHeight)
                    }
                    document.addPage(pdfPage)
                    val pdfPageOutline = PDOutlineItem().apply {
                        val destination = PDPageFitWidthDestination()
                        destination.setPage(pdfPage)
                        setDestination(destination)
                        setTitle(pdfPageInfo.title)
                    }
                    // The page bookmark is attached under the node for its section path, and nodes
                    // are created on first use.
                    createOutlines(documentOutline, outlineMap, pdfPageInfo.sections).addLast(pdfPageOutline)
                } catch (e: Exception) {
                    pagesWithErrors.add(pdfPageInfo.title)
                    messagelist += AIPModelMessage(
                        AIPModelMessageType.ERROR,
                        "Page export",
                        "Page '${pdfPageInfo.title}' could not be exported."
                    )
                    val errorPage = PDPage(PDRectangle(a4Width, a4Height))
                    PDPageContentStream(document, errorPage).use { stream ->
                        stream.setStrokingColor(1f, 0f, 0f)
                        stream.setLineWidth(10f)
                        // A thick red diagonal is drawn from the lower right corner to the upper
                        // left corner.
                        stream.moveTo(a4Width, 0f)
                        stream.lineTo(0f, a4Height)
                        stream.closeAndStroke()
                        stream.beginText()
                        printLine(stream, "Page", 20f, 60f, normalFont, normalFontSize)
                        printLine(stream, pdfPageInfo.title, 0f, -20f, boldFont, normalFontSize)
                        printLine(stream, "could not be exported.", 0f, -20f, normalFont, normalFontSize)
                        stream.endText()
                    }
                    document.addPage(errorPage)
                    val errorPageOutline = PDOutlineItem().apply {
                        val destination = PDPageFitWidthDestination()
                        destination.setPage(errorPage)
                        setDestination(destination)
                        setTitle(pdfPageInfo.title)
                    }
                    createOutlines(documentOutline, outlineMap, pdfPageInfo.sections).addLast(errorPageOutline)
                }
            }

            // List the pages with errors on the cover sheet.
            if (pagesWithErrors.isNotEmpty()) {
                // Index 0 is the cover sheet, because it was the first page added.
                val coverPage = document.getPage(0)
                val pageLimit = 30
                // Append mode keeps the cover text already written. The last flag resets the
                // graphics state, so the new stream starts from default settings.
                PDPageContentStream(
                    document, coverPage, PDPageContentStream.AppendMode.APPEND, true, true
                ).use { stream ->
                    stream.beginText()
                    stream.setNonStrokingColor(1f, 0f, 0f)
                    // Starting at height - 100 places the list below the two cover lines, which
                    // sit at 40 and 60 pt from the top.
                    printLine(
                        stream, "The following pages had errors and could not be exported:",
                        20f, a4Height - 100f, boldFont, titleFontSize
                    )
                    // At most pageLimit titles are listed; with 35 failed pages, 30 numbered lines
                    // are printed and then the truncation note.
                    pagesWithErrors.take(pageLimit).forEachIndexed { index, title ->
                        printLine(stream, "${index + 1}  $title", 0f, -20f, normalFont, normalFontSize)
                    }
                    if (pagesWithErrors.size > pageLimit)
                        printLine(
                            stream, "List was truncated here because there are too many pages with errors ...",
                            0f, -20f, normalFont, normalFontSize
                        )
                    stream.endText()
                }
            }
            // Opening the root shows the outline expanded in viewers.
            documentOutline.openNode()
            document.save(path.toFile())
        }
        // The message is added only after a successful save; an exception from save leaves the
        // block before this line.
        messagelist += AIPModelMessage(
            AIPModelMessageType.INFO,
            "Page export",
            "Selected pages exported to<br><small><i>$path</i></small>."
        )
    }
    log.debug { "Exported single page images as PDF $baseName with ${pdfPageInfos.size} pages in $duration." }
    return path
}


/**
 * Builds the geographic coordinate system entry for the GEO measure: WGS84 is identified by EPSG
 * code 4326 and also given as WKT text.
 */
private fun createWGS84GCSDictionary(): COSDictionary {
    val gcs = COSDictionary()
    gcs.setItem(COSName.getPDFName("Type"), COSName.getPDFName("GEOGCS"))
    gcs.setItem(COSName.getPDFName("EPSG"), COSInteger.get(4326L))
    gcs.setItem(
        COSName.getPDFName("WKT"), COSString(
            "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137,298.257223563]],"
                    + "PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"
        )
    )
    return gcs
}


/**
 * Writes a single-page PDF whose page is exactly the image's pixel size, at one point per pixel.
 * The format is checked before any document is created, and compQuality is used only for JPEG.
 * With a geo reference, the viewport uses scale 1.0 in cropped mode, so it starts at the page
 * origin and takes its size from the crop extents.
 */
internal fun writeGeoPdf(
    image: BufferedImage,
    geoRef: AIPPageGeoReference?,
    imgFormat: String,
    compQuality: Float,
    outputStream: OutputStream
) {
    if ((imgFormat != "png") && (imgFormat != "jpg"))
        throw IllegalArgumentException("Unsupported PDF image format: $imgFormat. Must be either 'png' or 'jpg'.")
    val width = image.width.toFloat()
    val height = image.height.toFloat()
    PDDocument().use { doc ->
        val page = PDPage(PDRectangle(width, height))
        if (geoRef != null)
            page.viewports = listOf(createGeoViewport("Layer", geoRef, 1.0, true))
        PDPageContentStream(doc, page).use { contentStream ->
            // Create the PDF image from the buffered image in the requested format.
            val pdImage = if (imgFormat == "png")
                LosslessFactory.createFromImage(doc, image)
            else
                JPEGFactory.createFromImage(doc, image, compQuality)
            contentStream.drawImage(pdImage, 0f, 0f, width, height)
        }
        doc.addPage(page)
        doc.save(outputStream)
    }
}


/**
 * Example for the uncropped case: cropMinX 100, cropMaxX 900, cropMinY 50, cropMaxY 1050,
 * pageImgHeight 1200 and scale 0.5 give x = 50, y = (1200 - 1050) * 0.5 = 75, width 400 and height
 * 500. In cropped mode only x and y change, both becoming 0.
 */
private fun createGeoViewport(
    viewportName: String,
    geoRef: AIPPageGeoReference,
    imgToPdfScale: Double,
    cropped: Boolean
): PDViewportDictionary {
    // Creates a geo referenced vieport for arbitrary images.
    // We assume here that the image is scaled so that its width or height
    // is equal the appropriate PDF page size.
    // For cropped images the bbox of the viewport is set so that it
    // covers the complete page.
    // So crop margin stuff can be ignored in this case.
    val x = if (cropped) 0.0 else geoRef.info.cropMinX * imgToPdfScale
    // The flipping is needed because image coordinates start in the
    // upper left corner and PDF coordinates in the lower left corner.
    val y = if (cropped) 0.0 else (geoRef.info.pageImgHeight - geoRef.info.cropMaxY) * imgToPdfScale
    val width = (geoRef.info.cropMaxX - geoRef.info.cropMinX) * imgToPdfScale
    val height = (geoRef.info.cropMaxY - geoRef.info.cropMinY) * imgToPdfScale
    val viewport = PDViewportDictionary()
    viewport.name = viewportName
    viewport.bBox = PDRectangle(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())
    viewport.measure = PDMeasureDictionary(createGeoMeasureDictionary(geoRef))
    return viewport
}


/**
 * The measure maps the unit square of the viewport to geo positions. Bounds and LPTS list the same
 * corners in the same order: upper left (0,1), lower left (0,0), lower right (1,0), upper right
 * (1,1). GPTS gives one geo pair per corner in that order, with y written before x.
 */
private fun createGeoMeasureDictionary(geoRef: AIPPageGeoReference): COSDictionary {
    // GEO measure dictionary with the four corners of the cropped chart area.
    // Normalized coordinates are the fraction of the viewport's width and height.
    // So we have to specify the image coos based on the pixel coos of the original image
    // and not the real PDF coordinates!
    val bounds: MutableList<COSBase> = mutableListOf()
    val gpts: MutableList<COSBase> = mutableListOf()
    val lpts: MutableList<COSBase> = mutableListOf()
    // Transformation from image coordinates to geo coordinates.
    val transform = createRcToGcTransform(geoRef, false)
    // Pixel y grows downward, so cropMinY is the upper edge of the crop, which matches the
    // normalized y of 1 in LPTS.
    val gcUL = transform.transform(
        Coordinate(geoRef.info.cropMinX, geoRef.info.cropMinY),
        Coordinate()
    )  // upper left
    val gcLL = transform.transform(
        Coordinate(geoRef.info.cropMinX, geoRef.info.cropMaxY),
        Coordinate()
    ) // lower left
    val gcLR = transform.transform(
        Coordinate(geoRef.info.cropMaxX, geoRef.info.cropMaxY),
        Coordinate()
    ) // lower right
    val gcUR = transform.transform(
        Coordinate(geoRef.info.cropMaxX, geoRef.info.cropMinY),
        Coordinate()
    ) // upper right
    bounds.add(COSInteger.get(0))
    bounds.add(COSInteger.get(1))
    gpts.add(COSDouble(gcUL.y))
    gpts.add(COSDouble(gcUL.x))
    lpts.add(COSInteger.get(0))
    lpts.add(COSInteger.get(1))
    bounds.add(COSInteger.get(0))
    bounds.add(COSInteger.get(0))
    gpts.add(COSDouble(gcLL.y))
    gpts.add(COSDouble(gcLL.x))
    lpts.add(COSInteger.get(0))
    lpts.add(COSInteger.get(0))
    bounds.add(COSInteger.get(1))
    bounds.add(COSInteger.get(0))
    gpts.add(COSDouble(gcLR.y))
    gpts.add(COSDouble(gcLR.x))
    lpts.add(COSInteger.get(1))
    lpts.add(COSInteger.get(0))
    bounds.add(COSInteger.get(1))
    bounds.add(COSInteger.get(1))
    gpts.add(COSDouble(gcUR.y))
    gpts.add(COSDouble(gcUR.x))
    lpts.add(COSInteger.get(1))
    lpts.add(COSInteger.get(1))
    val measureDictionary = COSDictionary()
    measureDictionary.setItem(
        COSName.getPDFName("Type"),
        COSName.getPDFName("Measure")
    )
    measureDictionary.setItem(
        COSName.getPDFName("Subtype"),
        COSName.getPDFName("GEO")
    )
    measureDictionary.setItem(
        COSName.getPDFName("GCS"),
        createWGS84GCSDictionary()
    )
    measureDictionary.setItem(
        COSName.getPDFName("Bounds"),
        COSArray(bounds)
    )
    measureDictionary.setItem(
        COSName.getPDFName("GPTS"),
        COSArray(gpts)
    )
    measureDictionary.setItem(
        COSName.getPDFName("LPTS"),
        COSArray(lpts)
    )
    return measureDictionary
}


/**
 * Throws if the bytes do not look like a PDF, and returns null if pageIndex is not a page of the
 * document.
 */
internal fun pdfbox_pdfBytesToImgBytes(
    pdfBytes: ByteArray,
    fitWidth: Double,
    fitHeight: Double,
    pageIndex: Int,
    imageFormat: String
): ByteArray? {
    log.debug { "Process ${pdfBytes.size} PDF bytes." }
    if (!pdfBytes.isPDF())
        throw IllegalArgumentException("Bytes don't seem to contain a valid PDF document.")
    Loader.loadPDF(pdfBytes).use { document ->
        return pdfDocToImgBytes(document, fitWidth, fitHeight, pageIndex, imageFormat)
    }
}


private fun pdfDocToImgBytes(
    document: PDDocument,
    fitWidth: Double,
    fitHeight: Double,
    pageIndex: Int,
    imageFormat: String
): ByteArray? {
    // A page index at or past the page count skips rendering; the function then logs an error and
    // returns null.
    if (document.numberOfPages > pageIndex) {
        with(document.getPage(pageIndex)) {
            val rotation = this.rotation
            val mediaBox = bBox
            // The scale is computed from the unrotated box. For 90 or 270 the output sides are
            // swapped: a 600x800 box with factor 2 and rotation 90 gives a 1600x1200 image.
            val factor = fitScale(mediaBox.width.toDouble(), mediaBox.height.toDouble(), fitWidth, fitHeight)
            val imgWidth = when (rotation) {
                0, 180 -> (factor * mediaBox.width).toInt()
                else -> (factor * mediaBox.height).toInt()
            }
            val imgHeight = when (rotation) {
                0, 180 -> (factor * mediaBox.height).toInt()
                else -> (factor * mediaBox.width).toInt()
            }
            return awt_renderedImage(imgWidth, imgHeight, imageFormat) { g2d ->
                g2d.background = Color.WHITE
                val renderer = PDFRenderer(document)
                renderer.renderPageToGraphics(pageIndex, g2d, factor.toFloat())
            }
        }
    }
    log.error { "Unexpected number of pages in PDF document." }
    return null
}


/**
 * This must run between beginText and endText. The font is set on every call, so lines may mix
 * fonts, and each offset is relative to the start of the previous line.
 */
private fun printLine(
    contentStream: PDPageContentStream,
    text: String,
    tx: Float,
    ty: Float,
    font: PDFont,
    fontSize: Float
) {
    contentStream.setFont(font, fontSize)
    contentStream.newLineAtOffset(tx, ty)
    contentStream.showText(text)
}


/**
 * Walks the section path prefix by prefix and creates any missing node under its parent. For ["A",
 * "B"], key "A" is created under root "", then "A|B" under "A". Each parent is present, either
 * stored in the previous iteration or pre-stored by the caller as "". Repeated paths reuse the
 * existing nodes, and an empty list returns the root itself.
 */
private fun createOutlines(
    documentOutline: PDDocumentOutline,
    outlineMap: MutableMap<String, PDOutlineNode>,
    sections: List<String>
): PDOutlineNode {
    // Example section list with three entries.
    // Map keys will be  '', 'aaa', 'aaa|bbb', and 'aaa|bbb|ccc'.
    // Parent keys will be '', '', 'aaa', and 'aaa|bbb'.
    var currentOutline: PDOutlineNode = documentOutline
    for (i in 1..sections.size) {
        val mapKey = sections.subList(0, i).joinToString("|")
        val parentMapKey = if (i > 1) sections.subList(0, i - 1).joinToString("|") else ""
        val parentOutline = outlineMap[parentMapKey] ?:
            throw IllegalArgumentException("The parent outline should never be null. (key = $parentMapKey)")
        currentOutline = outlineMap[mapKey] ?: run {
            val item = PDOutlineItem()
            item.setTitle(sections[i - 1])
            outlineMap[mapKey] = item
            parentOutline.addLast(item)
            item
        }
    }
    return currentOutline
}
