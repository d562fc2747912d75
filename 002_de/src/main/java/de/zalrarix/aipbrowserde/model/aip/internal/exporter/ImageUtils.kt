package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntRect
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.compose.images.copy
import de.zalrarix.compose.images.decodeToImageBitmap
import de.zalrarix.compose.images.encodeToBytes
import de.zalrarix.compose.images.encodedImageFormatFor
import de.zalrarix.mpdocview.compose.toMatrix
import kotlin.math.min

/**
 * The smaller ratio makes both sides fit. A 200x100 document in a 100x100 area gives min(0.5, 1.0)
 * = 0.5.
 */
internal fun fitScale(docWidth: Double, docHeight: Double, fitWidth: Double, fitHeight: Double): Double {
    val scaleWidth = fitWidth / docWidth
    val scaleHeight = fitHeight / docHeight
    return min(scaleWidth, scaleHeight)
}

/**
 * Decodes [pageImageBytes], crops the image to the crop area of [geoRef] (or keeps the full image if no [geoRef] is
 * given), rotates it by [rotationOffset] and, if [preTransformInfo] is given, warps it according to its transform.
 * If the [format] is JPEG, any background not covered by the warped image is filled with white since JPEG does not
 * support transparency. The [rotationOffset] must be one of 0, 90, 180 or 270.
 */
internal fun compose_createCroppedSubimage(
    pageImageBytes: ByteArray,
    geoRef: AIPPageGeoReference?,
    rotationOffset: Int,
    format: String,
    description: String,
    preTransformInfo: PreTransformInfo?,
): ByteArray {
    require(rotationOffset == 0 || rotationOffset == 90 || rotationOffset == 180 || rotationOffset == 270) {
        "Rotation offset must be one of 0, 90, 180 or 270 but was $rotationOffset"
    }
    require(format == "png" || format == "jpg" || format == "webp" || format == "tiff" || format == "pdf") {
        "Unsupported image format: $format. Must be 'png', 'jpg', 'webp', 'tiff' or 'pdf'."
    }
    // The warp transform works in the crop coordinates of geoRef, so it cannot be used without
    // one.
    require(preTransformInfo == null || geoRef != null)

    // Bytes that cannot be decoded throw NullPointerException here.
    val pageImage = decodeToImageBitmap(pageImageBytes)!!

    // Crop and rotation are done in one copy. Without geoRef and with no rotation, the decoded
    // image is used unchanged.
    val croppedSubimage = geoRef?.let {
        pageImage.copy(
            cropRectangle = IntRect(geoRef.info.cropMinX, geoRef.info.cropMinY, geoRef.info.cropMaxX, geoRef.info.cropMaxY),
            rotation = rotationOffset
        )
    } ?: run {
        if (rotationOffset == 0) {
            pageImage
        } else {
            pageImage.copy(
                rotation = rotationOffset
            )
        }
    }
    val outputImage = preTransformInfo?.let {
        // The target size comes from the adjusted dimensions. White fill is used only for JPEG,
        // which has no alpha channel.
        val w = it.adjImageWidth.toInt()
        val h = it.adjImageHeight.toInt()
        croppedSubimage.copy(
            targetWidth = w,
            targetHeight = h,
            transform = it.rcToRc2.toMatrix(),
            backgroundColor = if (format == "jpg") Color.White else null
        )
    } ?: croppedSubimage
    val outputGeoRef = preTransformInfo?.let {
        createPreTransformPageGeoReference(geoRef!!, preTransformInfo)
    } ?: geoRef

    if (format == "tiff") {
        throw IllegalStateException("Output of TIFF not yet supported!")
    } else if (format == "pdf") {
        throw IllegalStateException("Output of PDF not yet supported!")
    } else {
        val format = encodedImageFormatFor(format)
        val bytes = outputImage.encodeToBytes(format)!!
        return bytes
    }
}
