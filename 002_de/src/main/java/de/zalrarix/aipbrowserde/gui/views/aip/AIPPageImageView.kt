/*
 * Shows one page image in a document viewer and, in edit mode, draws an editing overlay on top of
 * it. The composable gets its state holder from aipPageImageViewState, loads a RotatedPainter off
 * the main thread whenever the model selection or the image choice changes, and shows DocView only
 * once that painter exists. The overlay draws the crop rectangle, its edge markers and numbered
 * crosshairs for each reference point, all in the scope's symbol color. createActualPageImage
 * turns the selection's page bytes into a bitmap. When a deprecated image is present, createImage
 * merges the two pixel buffers with a DiffOp chosen by the image selection.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.internal.DiffOp
import de.zalrarix.aipbrowserde.model.aip.internal.diffOfRawArgbIntImageData
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.compose.images.ImageFactoryService
import de.zalrarix.compose.painter.RotatePainter
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.mpdocview.compose.DocView
import de.zalrarix.mpdocview.compose.PainterDocument
import de.zalrarix.mpdocview.core.MoveHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple symbol color of page editor view
 */
internal val symbolColorUnlocked = Color.Red

/**
 * Symbol color of page editor view if (and only if) editing is locked
 */
internal val symbolColorLocked = Color.Red.copy(alpha = 0.3f)

/**
 * Logger shared by the overlay drawing and by createActualPageImage; both log failures instead of
 * rethrowing them.
 */
private val log: Logger = logging()

/**
 * Creates a view showing a cropped page image.
 * @param showOverlay if `true` an editor overlay will be rendered
 */
@Composable
fun AIPPageImageView(
    viewModel: AIPPageViewModel,
    document: PainterDocument,
    imgSelection: PageEditorImageSelection,
    showOverlay: Boolean
) {
    // Supplies the view model state (vms), the current symbol color and the touch-device flag that
    // are read below.
    val scope = aipPageImageViewState(viewModel)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Stays null until the first load finishes, so until then the box shows at most the
        // progress bar.
        val pagePainter: MutableState<RotatePainter?> = remember { mutableStateOf(null) }

        val selection = scope.vms.selection

        // Keyed on both values, so a change to either one cancels the running load and starts a
        // new one. The painter is built on Dispatchers.Default, and the assignment happens back in
        // the effect's own coroutine.
        LaunchedEffect(selection, imgSelection) {
            pagePainter.value = withContext(Dispatchers.Default) {
                loadRotatedPainter(scope, viewModel, imgSelection, document)
            }
        }

        // One number serves as sp for the label's line height and as dp for the side of its
        // backing square, so the two sizes match only at a font scale of 1.
        val lineHeight = 26
        val textMeasurer = rememberTextMeasurer(2)
        // Remembered once for the life of the composable. Centered alignment with both trims keeps
        // the single digit line vertically centered in the square.
        val textStyle = remember {
            TextStyle(
                color = Color.White,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                lineHeight = lineHeight.sp,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both
                )
            )
        }

        // The painter only gates rendering here; DocView itself is given the document.
        pagePainter.value?.let { painter ->
            if (showOverlay) {
                // Page is in edit mode - drag and center input handler is needed
                val move = remember(viewModel) { viewModel::move }
                // The move reference is remembered per view model, so it keeps its identity across
                // recompositions; the handler wrapping it is rebuilt on every recomposition.
                val handler = MoveHandler(move)

                // The lambda is rebuilt only when selection, scope or the text measurer change. It
                // captures textStyle and lineHeight, and it reads scope.symbolColor at draw time.
                val drawOverlay: DrawScope.() -> Unit = remember(selection, scope, textMeasurer) {
                    {
                        // Sizes are given in dp and converted with toPx inside the draw scope, so
                        // they follow the screen density.
                        val cropRectLineWidth = 2.dp
                        val cropRectMarkerSize = 20.dp

                        val refPtsLineWidth = 1.dp
                        val refPtsMarkerSize = 20.dp
                        val refPtsMarkerLineWidth = 2.dp

                        val textRectSize = lineHeight.dp
                        val textRectOffset = 20.dp


                        // With no geo reference nothing is drawn. The crop bounds and reference
                        // points are used directly as coordinates of this draw scope.
                        selection.pageGeoReference?.let { geoRef ->
                            try {
                                // Any exception thrown from here on is caught below, so a frame
                                // may stop part way through drawing and log the error.
                                geoRef.info.let { info ->
                                    val symbolColor = scope.symbolColor

                                    // Draw crop rect
                                    drawRect(
                                        symbolColor,
                                        topLeft = Offset(info.cropMinX.toFloat(), info.cropMinY.toFloat()),
                                        size = Size(
                                            (info.cropMaxX - info.cropMinX).toFloat(),
                                            (info.cropMaxY - info.cropMinY).toFloat(),
                                        ),
                                        style = Stroke(cropRectLineWidth.toPx())
                                    )

                                    // Crop rect center markers
                                    val cropRectMarkerSizePx =
                                        Size(cropRectMarkerSize.toPx(), cropRectMarkerSize.toPx())
                                    // Half the marker size, used to center each marker on an edge
                                    // midpoint. Example: 20 dp at density 2 gives 40 px, so dw is
                                    // 20 and the left marker spans cropMinX−20 to cropMinX+20.
                                    val dw = cropRectMarkerSizePx.width / 2
                                    val dh = cropRectMarkerSizePx.height / 2


                                    // Left center
                                    drawRect(
                                        symbolColor,
                                        topLeft = Offset(
                                            info.cropMinX - dw,
                                            (info.cropMaxY + info.cropMinY) / 2f - dh
                                        ),
                                        size = cropRectMarkerSizePx
                                    )

                                    // Right center
                                    drawRect(
                                        symbolColor,
                                        topLeft = Offset(
                                            info.cropMaxX - dw,
                                            (info.cropMaxY + info.cropMinY) / 2f - dh
                                        ),
                                        size = cropRectMarkerSizePx
                                    )

                                    // Top center
                                    drawRect(
                                        symbolColor,
                                        topLeft = Offset(
                                            (info.cropMaxX + info.cropMinX) / 2f - dw,
                                            info.cropMinY - dh
                                        ),
                                        size = cropRectMarkerSizePx
                                    )

                                    // Bottom center
                                    drawRect(
                                        symbolColor,
                                        topLeft = Offset(
                                            (info.cropMaxX + info.cropMinX) / 2f - dw,
                                            info.cropMaxY - dh
                                        ),
                                        size = cropRectMarkerSizePx
                                    )


                                    // Render ref points and text rectangles
                                    geoRef.refPoints.forEachIndexed { index, p ->
                                        // Crosshairs
                                        val pxf = p.x.toFloat()
                                        // The crosshair lines run across the whole crop rectangle,
                                        // not the whole canvas.
                                        val pyf = p.y.toFloat()

                                        // The line width is also the half-gap left open around the
                                        // point where the crosshair lines stop.
                                        val lwpx = refPtsLineWidth.toPx()
                                        val mlwpx = refPtsMarkerLineWidth.toPx()
                                        val mspx = refPtsMarkerSize.toPx()

                                        // Vertical line
                                        drawLine(
                                            symbolColor,
                                            start = Offset(pxf, info.cropMinY.toFloat()),
                                            end = Offset(pxf, pyf - lwpx),
                                            strokeWidth = lwpx
                                        )
                                        // The second half of the vertical line starts lwpx below
                                        // the point. Example: at density 1 the line leaves a 2 px
                                        // gap from pyf−1 to pyf+1.
                                        drawLine(
                                            symbolColor,
                                            start = Offset(pxf, pyf + lwpx),
                                            end = Offset(pxf, info.cropMaxY.toFloat()),
                                            strokeWidth = lwpx
                                        )

                                        // Horizontal line
                                        drawLine(
                                            symbolColor,
                                            start = Offset(info.cropMinX.toFloat(), pyf),
                                            end = Offset(pxf - lwpx, pyf),
                                            strokeWidth = lwpx
                                        )
                                        // The horizontal line is likewise split, with the same
                                        // 2·lwpx gap centered on pxf.
                                        drawLine(
                                            symbolColor,
                                            start = Offset(pxf + lwpx, pyf),
                                            end = Offset(info.cropMaxX.toFloat(), pyf),
                                            strokeWidth = lwpx
                                        )

                                        // Center of ref point
                                        drawCircle(
                                            symbolColor,
                                            radius = mspx / 2,
                                            center = Offset(pxf, pyf),
                                            style = Stroke(mlwpx),
                                        )

                                        // Backing rectangle of number
                                        val deltaPx = textRectOffset.toPx()
                                        // The number square sits 20 dp right of and below the
                                        // point, which places it outside the 10 dp radius circle.
                                        val textRectOffsetPx =
                                            Offset(pxf + deltaPx, pyf + deltaPx)
                                        val textRectSizePx =
                                            Size(
                                                textRectSize.toPx(),
                                                textRectSize.toPx()
                                            )


                                        // The square is filled with the symbol color, and the
                                        // white label is drawn inside the same bounds; index + 1
                                        // makes the numbering start at 1.
                                        drawRect(
                                            symbolColor,
                                            topLeft = textRectOffsetPx,
                                            size = textRectSizePx
                                        )


                                        // The actual number
                                        drawText(
                                            textMeasurer,
                                            (index + 1).toString(),
                                            topLeft = textRectOffsetPx,
                                            style = textStyle,
                                            maxLines = 1,
                                            size = textRectSizePx
                                        )
                                    }


                                }

                            } catch (e: Exception) {
                                // Catch-all to guard parsing/rendering of geo type
                                log.error(e) { "Could not render geo-info." }
                            }

                        }

                    }
                }

                // In edit mode DocView gets the move handler for drag input, and the overlay drawn
                // on top of the document.
                DocView(
                    document = document,
                    moveHandler = handler,
                    drawOverlay = drawOverlay,
                )
            } else {
                // Page is just for viewing
                DocView(
                    document = document
                )
            }
        }

        // Show loading bar in database sync/download progress
        if (scope.isTouchDevice && scope.vms.isUpdatingDatabase) {
            // Shown only on touch devices while the database is updating. Because it is declared
            // last in the box, it sits at the top start above the page.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = primaryDarkColor,
                backgroundColor = primaryExtraLightColor
            )
        }
    }
}

/**
 * Combines the current and the deprecated page image into a new image using the given [diffOp].
 */
private suspend fun createImage(
    pageImage: ByteArray,
    deprecatedPageImage: ByteArray,
    xOffset: Int,
    yOffset: Int,
    diffOp: DiffOp,
    imageFactoryService: ImageFactoryService,
    rotationOffset: Int
): ImageBitmap {
    // Both byte arrays are decoded through the same image factory, and their sizes may differ.
    val refImage = imageFactoryService.imageBitmapFromBytes(pageImage)
    val cmpImage = imageFactoryService.imageBitmapFromBytes(deprecatedPageImage)
    // Each buffer holds one ARGB Int per pixel, in width × height order.
    val refImageData = IntArray(refImage.width * refImage.height)
    val cmpImageData = IntArray(cmpImage.width * cmpImage.height)
    // The target buffer matches the current image, so the result always has the current image's
    // width and height.
    val tgtImageData = IntArray(refImage.width * refImage.height)
    refImage.readPixels(refImageData)
    cmpImage.readPixels(cmpImageData)

    // Offsets are turned into the orientation of the rotated page
    val rotXOffset = when (rotationOffset) {
        // Only 0, 90, 180 and 270 are accepted; any other value throws, and that exception reaches
        // the caller. Example: offsets (10, 5) at 90 give rotX = 5.
        0 -> xOffset
        90 -> yOffset
        180 -> -xOffset
        270 -> -yOffset
        else -> throw IllegalArgumentException("Unsupported rotation offset: $rotationOffset")
    }
    // Continuing the example, offsets (10, 5) at 90 give rotY = −10, so together the offset pair
    // is turned a quarter turn.
    val rotYOffset = when (rotationOffset) {
        0 -> yOffset
        90 -> -xOffset
        180 -> -yOffset
        270 -> xOffset
        else -> throw IllegalArgumentException("Unsupported rotation offset: $rotationOffset")
    }

    // The current image is the reference, and the deprecated image is compared against it at the
    // rotated offset. The result is written into tgtImageData.
    diffOfRawArgbIntImageData(
        refImageData, refImage.width, refImage.height,
        tgtImageData,
        cmpImageData, cmpImage.width, cmpImage.height,
        rotXOffset, rotYOffset,
        diffOp
    )

    // The result is built from the target buffer with the reference dimensions.
    return imageFactoryService.imageBitmapFromArgb(tgtImageData, refImage.width, refImage.height)
}

/**
 * Creates the page image according to [imgSelection], or `null` if there is none or it could not be created.
 */
internal suspend fun createActualPageImage(
    viewModel: AIPPageViewModel,
    selection: AIPModelSelection,
    imgSelection: PageEditorImageSelection,
    imageFactoryService: ImageFactoryService,
    rotationOffset: Int
): ImageBitmap? {
    // Inside with(selection), the names pageImage, page and deprecatedPageImage and both offsets
    // refer to members of the selection.
    return with(selection) {
        try {
            // If the provider returns null for the current page, the whole function returns null.
            viewModel.pageImageProvider.pageBytesToImgBytes(pageImage, page?.id)?.let { img ->
                if (deprecatedPageImage == null) {
                    // Without a deprecated image, imgSelection is ignored and the current image is
                    // always returned.
                    imageFactoryService.imageBitmapFromBytes(img)
                } else {
                    // The deprecated bytes are passed with a "dep-" prefix on the page id. A null
                    // page or a null conversion throws at the !! operators, and the catch below
                    // turns that into null.
                    val depImg = viewModel.pageImageProvider.pageBytesToImgBytes(
                        deprecatedPageImage,
                        "dep-" + page!!.id
                    )!!
                    // Exhaustive over the four selections; every case except CURRENT combines the
                    // two images.
                    when (imgSelection) {
                        // The deprecated image was already converted above, but this case does not
                        // use it.
                        PageEditorImageSelection.CURRENT -> imageFactoryService.imageBitmapFromBytes(img)
                        // Uses the same offsets and rotation as the other combining cases; only
                        // the DiffOp differs.
                        PageEditorImageSelection.DEPRECATED -> createImage(
                            img, depImg,
                            deprecatedPageImageXOffset, deprecatedPageImageYOffset,
                            DiffOp.OVERWRITE, imageFactoryService, rotationOffset
                        )
                        // Same inputs as DEPRECATED, combined with TRANSPARENT_WHITE.
                        PageEditorImageSelection.OVERLAY -> createImage(
                            img, depImg,
                            deprecatedPageImageXOffset, deprecatedPageImageYOffset,
                            DiffOp.TRANSPARENT_WHITE, imageFactoryService, rotationOffset
                        )
                        // Same inputs again, combined with SQR_DIFF_RED.
                        PageEditorImageSelection.DIFFERENCE -> createImage(
                            img, depImg,
                            deprecatedPageImageXOffset, deprecatedPageImageYOffset,
                            DiffOp.SQR_DIFF_RED, imageFactoryService, rotationOffset
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including an unsupported rotation thrown by createImage, is logged and
            // the function returns null instead of rethrowing.
            log.error(e) { "Creation of actual page image failed." }
            null
        }
    }
}
