package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.sanitizeAsFilename
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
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
import kotlin.time.TimeSource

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

/**
 * Standard 14 fonts need no embedding, so one instance serves every document.
 */
private val boldFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
private val normalFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
private val log = logging()

private fun loadPDFDocument(byteArray: ByteArray): PDDocument {
    return Loader.loadPDF(byteArray)
}

/**
 * Merges the given single-page PDFs into one file in list order. With an empty list nothing is
 * written and no message is added, but the path is still returned.
 */
fun pdfbox_exportPagePDFsAsPDF(baseName: String, exportDir: String, pdfPageInfos: List<PDFPageInfo>, messagelist: MutableList<AIPModelMessage>): Path {
    val targetPath = Path(exportDir, "${sanitizeAsFilename(baseName)}.pdf")
    val mark = TimeSource.Monotonic.markNow()
    val merger = PDFMergerUtility()
    if (pdfPageInfos.isNotEmpty()) {
        // The first document becomes the destination, and all others are appended to it.
        loadPDFDocument(pdfPageInfos[0].image()).use { destDoc ->
            // rotate page if an offset is given
            if (pdfPageInfos[0].page.rotationOffset != 0L) {
                // The offset is added to the rotation the page already has. Only page 0 of each
                // source is rotated.
                destDoc.getPage(0).rotation = Math.floorMod(
                    destDoc.getPage(0).rotation + pdfPageInfos[0].page.rotationOffset.toInt(), 360
                )
            }
            // With one element this range is empty and only the first document is saved.
            for (i in 1..pdfPageInfos.lastIndex) {
                loadPDFDocument(pdfPageInfos[i].image()).use { srcDoc ->
                    // rotate page if an offset is given
                    if (pdfPageInfos[i].page.rotationOffset != 0L) {
                        srcDoc.getPage(0).rotation = Math.floorMod(
                            srcDoc.getPage(0).rotation + pdfPageInfos[i].page.rotationOffset.toInt(), 360
                        )
                    }
                    merger.appendDocument(destDoc, srcDoc)
                }
            }
            destDoc.save(targetPath.toFile())
        }
        messagelist.add(
            AIPModelMessage(
                AIPModelMessageType.INFO,
                "Page export",
                "Selected pages exported to<br><small><i>$targetPath</i></small>."
            )
        )
    }
    val duration = mark.elapsedNow()
    log.debug { "Exported single page PDFs as PDF $baseName with ${pdfPageInfos.size} pages in $duration." }
    return targetPath
}

/**
 * Builds a cover sheet followed by one image page per entry. Failed entries become marked error
 * pages and are listed on the cover.
 */
fun pdfbox_exportPageImagesAsPDF(
    baseName: String,
    exportDir: String,
    pageImgFitWidth: Double,
    pageImgFitHeight: Double,
    pdfPageInfos: List<PDFPageInfo>,
    messagelist: MutableList<AIPModelMessage>
): Path {
    val targetPath = Path(exportDir, "${sanitizeAsFilename(baseName)}.pdf")
    val mark = TimeSource.Monotonic.markNow()
    PDDocument().use { document ->
        val a4Width = PDRectangle.A4.width
        val a4Height = PDRectangle.A4.height

        // create outline tree for document navigation
        val documentOutline = PDDocumentOutline()
        document.documentCatalog.documentOutline = documentOutline
        val outlineMap = mutableMapOf<String, PDOutlineNode>()
        // The empty key stands for the root. createOutlines looks it up as the parent of
        // first-level sections.
        outlineMap[""] = documentOutline

        // create cover sheet
        val headerFontSize = 16f
        val textFontSize = 12f
        PDPage(PDRectangle(a4Width, a4Height)).let { coverPage ->
            PDPageContentStream(document, coverPage).use { stream ->
                stream.beginText()
                // Only the first line uses absolute coordinates. The next line moves 20 pt below
                // it.
                printLine(stream, "AIP PDF Document Export", 20f, a4Height - 40f, boldFont, headerFontSize)
                printLine(stream, "Generated: ${Clock.System.now()}", 0f, -20f, normalFont, textFontSize)
                stream.endText()
            }
            document.addPage(coverPage)
            // add page type outline
            PDOutlineItem().also { outline ->
                outline.destination = PDPageFitWidthDestination().apply { page = coverPage }
                outline.title = "Cover sheet"
                // The cover sheet gets its own "Cover" group at the top of the outline.
                createOutlines(documentOutline, outlineMap, listOf("Cover")).addLast(outline)
            }
        }

        // export pages as images
        val pagesWithErrors = mutableListOf<String>()
        pdfPageInfos.forEachIndexed { index, pdfPageInfo ->
            try {
                var imgArray = pdfPageInfo.image()

                // if image is PDF, we will render the document to a PNG image
                if (pdfPageInfo.isPDF()) {
                    log.debug { "Page ${pdfPageInfo.page.headline} is a PDF and will be converted to an image." }
                    val pdfDoc = loadPDFDocument(imgArray)
                    // A PDF with no pages yields null here, and the throw lands in the catch
                    // below, which creates an error page.
                    imgArray = pdfDoc.use { pdfDocToImgBytes(pdfDoc, pageImgFitWidth, pageImgFitHeight, 0, "png") }!!
                }

                // get image metadata to create a PDF page of the correct format and size
                val imgMeta = imgArray.getMetadata()
                val imgWidth  = imgMeta.width.toDouble()    // in pixels
                val imgHeight = imgMeta.height.toDouble()
                // Portrait images are fitted into A4 portrait, while landscape and square images
                // are fitted into A4 landscape. For example, 2000x1000 px gives min(841.89/2000,
                // 595.28/1000) = 0.421, which yields a page of 841.9x420.9 pt.
                val imgPdfFitScale = if (imgHeight > imgWidth) {
                    val scaleW = a4Width  / imgWidth
                    val scaleH = a4Height / imgHeight
                    min(scaleW, scaleH)
                } else {
                    val scaleW = a4Height / imgWidth
                    val scaleH = a4Width  / imgHeight
                    min(scaleW, scaleH)
                }
                // scaled width and height in PDF points
                val fitWidth  = (imgWidth  * imgPdfFitScale).toFloat()
                val fitHeight = (imgHeight * imgPdfFitScale).toFloat()
                // if rotation offset is set, width and height must be swapped
                val rotation = pdfPageInfo.page.rotationOffset.toInt()
                val doFlipSides = rotation == 90 || rotation == 270
                val pdfPage = when (doFlipSides) {
                    true -> PDPage(PDRectangle(fitHeight, fitWidth))
                    else -> PDPage(PDRectangle(fitWidth,  fitHeight))
                }

                // preprocess page viewport
                pdfPageInfo.pageGeoReference?.let { geoRef ->
                    // ensure we have a valid page transformation
                    require(abs(pdfPage.bBox.width.toDouble()  - geoRef.info.pageImgWidth  * imgPdfFitScale) < 0.001) { "Illegal page width for viewport transform." }
                    require(abs(pdfPage.bBox.height.toDouble() - geoRef.info.pageImgHeight * imgPdfFitScale) < 0.001) { "Illegal page height for viewport transform." }
                    pdfPage.viewports = listOf(
                        createGeoViewport(
                            viewportName = "ChartArea$index",
                            geoRef = geoRef,
                            imgToPdfScale = imgPdfFitScale,
                            cropped = false
                        )
                    )
                }

                // add image to page
                PDPageContentStream(document, pdfPage).use { contentStream ->
                    val pdImg = try {
                        PDImageXObject.createFromByteArray(document, imgArray, baseName)
                    } catch (e: Exception) {
                        log.error(e) { "Page ${pdfPageInfo.page.headline} could not be created." }
                        // The exception is rethrown so the outer handler produces the error page.
                        throw e
                    }
                    // rotate page if an offset is given
                    val transform = Matrix()
                    when (rotation) {
                        90  -> transform.translate(0f, fitWidth)
                        180 -> transform.translate(fitWidth, fitHeight)
                        270 -> transform.translate(fitHeight, 0f)
                    }
                    // A negative angle turns the image clockwise, matching the page rotation
                    // offset. Values other than 0, 90, 180 and 270 get the rotation without any
                    // translation.
                    transform.rotate(- Math.toRadians(rotation.toDouble()))
                    // Apply the calculated transformation matrix to the content stream
                    contentStream.transform(transform)
                    // Draw the image onto the page
                    contentStream.drawImage(pdImg, 0f, 0f, fitWidth, fitHeight)
                }
                // The page is added only after its content is drawn, so any failure above leaves
                // no half-built page in the document.
                document.addPage(pdfPage)
                // add page type outline
                PDOutlineItem().also { outline ->
                    outline.destination = PDPageFitWidthDestination().apply { page = pdfPage }
                    outline.title = pdfPageInfo.title
                    createOutlines(documentOutline, outlineMap, pdfPageInfo.sections).addLast(outline)
                }

            } catch (exc: Exception) {
                // An error page stands in for the failed one, so page order and outline entries
                // still line up with the input list.
                pagesWithErrors.add(pdfPageInfo.title)
                messagelist.add(
                    AIPModelMessage(
                        AIPModelMessageType.ERROR,
                        "Page export",
                        "Page '${pdfPageInfo.title}' could not be exported."
                    )
                )
                // create PDF page and draw a red diagonal line on it
                val errPage = PDPage(PDRectangle(a4Width, a4Height))
                PDPageContentStream(document, errPage).use { errPageStream ->
                    errPageStream.setStrokingColor(1.0f, 0.0f, 0.0f)
                    errPageStream.setLineWidth(10f)
                    // from right bottom to left top
                    errPageStream.moveTo(a4Width, 0f)
                    errPageStream.lineTo(0f, a4Height)
                    errPageStream.closeAndStroke()
                    // put error message on page
                    errPageStream.beginText()
                    // Error text starts near the bottom edge at 60 pt, and each following line is
                    // 20 pt lower.
                    printLine(errPageStream, "Page", 20f, 60f, normalFont, textFontSize)
                    printLine(errPageStream, pdfPageInfo.title, 0f, -20f, boldFont, textFontSize)
                    printLine(errPageStream, "could not be exported.", 0f, -20f, normalFont, textFontSize)
                    errPageStream.endText()
                }
                document.addPage(errPage)
                // add page type outline
                PDOutlineItem().also { outline ->
                    outline.destination = PDPageFitWidthDestination().apply { page = errPage }
                    outline.title = pdfPageInfo.title
                    createOutlines(documentOutline, outlineMap, pdfPageInfo.sections).addLast(outline)
                }
            }
        }
        // update cover page if errors have occurred
        if (pagesWithErrors.isNotEmpty()) {
            // Page 0 is always the cover sheet because it was added before any content page.
            val coverPage = document.getPage(0)
            val pageLimit = 30
            // APPEND keeps the existing cover text. Resetting the context keeps the earlier
            // graphics state from affecting this text.
            PDPageContentStream(document, coverPage, PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
                stream.beginText()
                stream.setNonStrokingColor(1.0f, 0.0f, 0.0f)
                // The list starts at 100 pt below the top, under the header lines at 40 and 60 pt.
                // Thirty entries at 20 pt each end at about 142 pt from the bottom, leaving room
                // for the truncation note.
                printLine(stream, "The following pages had errors and could not be exported:", 20f, a4Height - 100f, boldFont, headerFontSize)
                pagesWithErrors.take(pageLimit).forEachIndexed { i, title ->
                    printLine(stream, "${i + 1}  $title", 0f, -20f, normalFont, textFontSize)
                }
                if (pagesWithErrors.size > pageLimit) {
                    printLine(stream, "List was truncated here because there are too many pages with errors ...", 0f, -20f, normalFont, textFontSize)
                }
                stream.endText()
            }
        }

        // set document outline open
        documentOutline.openNode()

        // save to disk
        document.save(targetPath.toFile())
    }
    // This INFO message is added even when pages failed, after their ERROR messages.
    messagelist.add(
        AIPModelMessage(
            AIPModelMessageType.INFO,
            "Page export",
            "Selected pages exported to<br><small><i>$targetPath</i></small>."
        )
    )
    val duration = mark.elapsedNow()
    log.debug { "Exported single page images as PDF $baseName with ${pdfPageInfos.size} pages in $duration." }
    return targetPath
}

/**
 * Creates a standard geographic coordinate system (GCS) dictionary for WGS84.
 *
 * This function constructs a COSDictionary that describes the WGS84 GCS. This dictionary is used in the
 * measurement dictionary to define the coordinate system for geospatial PDF features.
 *
 * @return The COSDictionary for the WGS84 GCS.
 */
private fun createWGS84GCSDictionary(): COSDictionary {
    // The WKT and DATUM entries for WGS84 (EPSG:4326)
    val wkt = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"

    val gcs = COSDictionary()
    gcs.setItem(COSName.getPDFName("Type"), COSName.getPDFName("GEOGCS"))
    // 4326 is the EPSG code for the WGS84 geographic system that the WKT above describes.
    gcs.setItem(COSName.getPDFName("EPSG"), COSInteger.get(4326L))
    gcs.setItem(COSName.getPDFName("WKT"), COSString(wkt))
    return gcs
}

/**
 * Helper function to write a BufferedImage to an OutputStream as a single-page PDF.
 */
fun writeGeoPdf(
    image: BufferedImage,
    geoRef: AIPPageGeoReference?,
    imgFormat: String,
    compQuality: Float,
    outputStream: OutputStream
) {
    // Only these two formats have a matching PDFBox image factory below.
    require(imgFormat == "png" || imgFormat == "jpg") {
        "Unsupported PDF image format: $imgFormat. Must be either 'png' or 'jpg'."
    }
    PDDocument().use { document ->
        val page = PDPage(PDRectangle(image.width.toFloat(), image.height.toFloat()))
        if (geoRef != null) {
            // Attach the viewport dictionary to the page.
            page.viewports = listOf(createGeoViewport("Layer", geoRef, 1.0, cropped = true))
        }
        PDPageContentStream(document, page).use { contentStream ->
            val pdImage = when (imgFormat) {
                "png" -> LosslessFactory.createFromImage(document, image)
                else  -> JPEGFactory.createFromImage(document, image, compQuality)
            }
            contentStream.drawImage(pdImage, 0f, 0f, image.width.toFloat(), image.height.toFloat())
        }
        document.addPage(page)
        document.save(outputStream)
    }
}

/**
 * Helper function to create a PDF viewport dictionary.
 *
 * @param viewportName The name of the viewport (e.g., "Layer").
 * @param geoRef The geo-referencing data for the image.
 * @param imgToPdfScale The scale factor from image pixels to PDF points.
 * @param cropped Whether the image is cropped or not.
 * @return The [PDViewportDictionary].
 */
private fun createGeoViewport(viewportName: String, geoRef: AIPPageGeoReference, imgToPdfScale: Double, cropped: Boolean): PDViewportDictionary {
    val info = geoRef.info
    // A cropped image already starts at the crop corner, so its box sits at the origin. Otherwise
    // the crop area is offset inside the full page image.
    val boundingBoxX = if (cropped) 0.0 else (info.cropMinX * imgToPdfScale)
    // PDF y grows upward while image rows grow downward, so the box bottom is measured from the
    // crop's lower edge. For example, pageImgHeight 1000, cropMaxY 900 and scale 0.5 give y = 50.
    val boundingBoxY = if (cropped) 0.0 else ((info.pageImgHeight - info.cropMaxY) * imgToPdfScale)
    val boundingBoxWidth  = ((info.cropMaxX - info.cropMinX) * imgToPdfScale)
    val boundingBoxHeight = ((info.cropMaxY - info.cropMinY) * imgToPdfScale)

    return PDViewportDictionary().also { viewport ->
        viewport.name = viewportName
        viewport.bBox = PDRectangle(boundingBoxX.toFloat(), boundingBoxY.toFloat(), boundingBoxWidth.toFloat(), boundingBoxHeight.toFloat())
        viewport.measure = PDMeasureDictionary(createGeoMeasureDictionary(geoRef))
    }
}

/**
 * Helper function to create the measurement dictionary.
 *
 * @param geoRef The geo-referencing data for the image.
 * @return The [COSDictionary] representing the measurement data.
 */
private fun createGeoMeasureDictionary(geoRef: AIPPageGeoReference): COSDictionary {
    val rcToGcTransform = createRcToGcTransform(geoRef, false)
    val gcBounds = mutableListOf<COSBase>()
    val gpts     = mutableListOf<COSBase>()
    val lpts     = mutableListOf<COSBase>()

    // The corners are in image pixel coordinates, where cropMinY is the top row. That is why the
    // upper-left corner uses cropMinY and the lower-left corner uses cropMaxY.
    val gcUL = rcToGcTransform.transform(Coordinate(geoRef.info.cropMinX, geoRef.info.cropMinY), Coordinate())
    val gcLL = rcToGcTransform.transform(Coordinate(geoRef.info.cropMinX, geoRef.info.cropMaxY), Coordinate())
    val gcLR = rcToGcTransform.transform(Coordinate(geoRef.info.cropMaxX, geoRef.info.cropMaxY), Coordinate())
    val gcUR = rcToGcTransform.transform(Coordinate(geoRef.info.cropMaxX, geoRef.info.cropMinY), Coordinate())
    // Bounds and GPTS must be ordered counterclockwise starting with the upper-left corner.
    gcBounds.add(COSInteger.get(0L))
    gcBounds.add(COSInteger.get(1L))
    // GPTS pairs are latitude then longitude, so y is written before x.
    gpts.add(COSDouble(gcUL.y))
    gpts.add(COSDouble(gcUL.x))
    lpts.add(COSInteger.get(0L))
    lpts.add(COSInteger.get(1L))
    gcBounds.add(COSInteger.get(0L))
    gcBounds.add(COSInteger.get(0L))
    gpts.add(COSDouble(gcLL.y))
    gpts.add(COSDouble(gcLL.x))
    lpts.add(COSInteger.get(0L))
    lpts.add(COSInteger.get(0L))
    gcBounds.add(COSInteger.get(1L))
    gcBounds.add(COSInteger.get(0L))
    gpts.add(COSDouble(gcLR.y))
    gpts.add(COSDouble(gcLR.x))
    lpts.add(COSInteger.get(1L))
    lpts.add(COSInteger.get(0L))
    gcBounds.add(COSInteger.get(1L))
    gcBounds.add(COSInteger.get(1L))
    gpts.add(COSDouble(gcUR.y))
    gpts.add(COSDouble(gcUR.x))
    lpts.add(COSInteger.get(1L))
    lpts.add(COSInteger.get(1L))

    return COSDictionary().also { measureDict ->
        measureDict.setItem(COSName.getPDFName("Type"), COSName.getPDFName("Measure"))
        measureDict.setItem(COSName.getPDFName("Subtype"), COSName.getPDFName("GEO"))
        measureDict.setItem(COSName.getPDFName("GCS"), createWGS84GCSDictionary())
        measureDict.setItem(COSName.getPDFName("Bounds"), COSArray().apply { addAll(gcBounds) })
        measureDict.setItem(COSName.getPDFName("GPTS"), COSArray().apply { addAll(gpts) })
        measureDict.setItem(COSName.getPDFName("LPTS"), COSArray().apply { addAll(lpts) })
    }
}

fun pdfbox_pdfBytesToImgBytes(pdfBytes: ByteArray, fitWidth: Double, fitHeight: Double, pageIndex: Int, imageFormat: String): ByteArray? {
    log.debug { "Process ${pdfBytes.size} PDF bytes." }
    // Non-PDF input fails fast instead of reaching the PDF loader.
    if (!pdfBytes.isPDF()) {
        throw IllegalArgumentException("Bytes don't seem to contain a valid PDF document.")
    }
    // Render the PDF page to image bytes using PDFRenderer
    return loadPDFDocument(pdfBytes).use { document ->
        pdfDocToImgBytes(document, fitWidth, fitHeight, pageIndex, imageFormat)
    }
}

private fun pdfDocToImgBytes(document: PDDocument, fitWidth: Double, fitHeight: Double, pageIndex: Int, imageFormat: String): ByteArray? {
    require(imageFormat == "png" || imageFormat == "jpg" || imageFormat == "webp")
    // Returns null when pageIndex is at or beyond the page count.
    if (document.numberOfPages > pageIndex) {
        val page = document.getPage(pageIndex)
        val rotation = page.rotation

        val pageWidthPt = page.bBox.width        // page width in points
        val pageHeightPt = page.bBox.height      // page height in points

        val pdfFitScale = fitScale(pageWidthPt, pageHeightPt, fitWidth, fitHeight)

        // fit scaling depends on rotation
        val fitWidthPx = when (rotation) {
            0, 180 -> (pdfFitScale * pageWidthPt).toInt()
            else   -> (pdfFitScale * pageHeightPt).toInt()
        }
        val fitHeightPx = when (rotation) {
            0, 180 -> (pdfFitScale * pageHeightPt).toInt()
            else   -> (pdfFitScale * pageWidthPt).toInt()
        }

        // render to Graphics2D
        return awt_renderedImage(fitWidthPx, fitHeightPx, imageFormat) { g2d ->
            g2d.background = Color.WHITE
            PDFRenderer(document).renderPageToGraphics(pageIndex, g2d, pdfFitScale.toFloat())
        }
    } else {
        log.error { "Unexpected number of pages in PDF document." }
        return null
    }
}

/**
 * Helper function for printing text to a PDF page.
 * @param stream PDPageContentStream for this page.
 * @param text The text to print.
 * @param tx Horizontal offset.
 * @param ty Vertical offset.
 * @param font PDFont to be used.
 * @param fontSize Font size.
 */
private fun printLine(
    stream: PDPageContentStream,
    text: String,
    tx: Float,
    ty: Float,
    font: PDFont,
    fontSize: Float
) {
    stream.setFont(font, fontSize)
    // The offset is relative to the start of the previous line in the same text block. The first
    // call in each block therefore gives absolute coordinates, and later calls step down by 20.
    stream.newLineAtOffset(tx, ty)
    stream.showText(text)
}

private fun createOutlines(
    documentOutline: PDDocumentOutline,
    outlineMap: MutableMap<String, PDOutlineNode>,
    sections: List<String>
): PDOutlineNode {
    // Walks down the section hierarchy, creating missing outline nodes, and returns the node of the last section.
    var parentOutline: PDOutlineNode = documentOutline
    var currentOutline: PDOutlineNode = documentOutline
    // With no sections the loop is skipped and the root is returned, so the item goes to the top
    // level.
    for (n in 1..sections.size) {
        // find the suitable parent outline node
        val publicationKey = sections.subList(0, n).joinToString("|")
        val parentPublicationKey = if (n > 1) {
            sections.subList(0, n - 1).joinToString("|")
        } else {
            ""
        }
        // The parent always exists because the previous iteration created or found it. This throw
        // only guards that rule.
        parentOutline = outlineMap[parentPublicationKey] ?: throw IllegalArgumentException("The parent outline should never be null. (key = $parentPublicationKey)")

        // get or create the current outline node
        currentOutline = outlineMap[publicationKey] ?: run {
            PDOutlineItem().also { newOutline ->
                newOutline.title = sections[n - 1]
                outlineMap[publicationKey] = newOutline
                // New nodes are appended, so sections keep the order in which they are first seen.
                parentOutline.addLast(newOutline)
            }
        }
    }
    return currentOutline
}
