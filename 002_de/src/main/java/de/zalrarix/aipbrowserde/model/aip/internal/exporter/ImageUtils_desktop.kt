/*
 * Produces encoded image bytes for export, either by rendering onto a blank image or by loading a
 * page image and cropping it with geo crop info. A loaded image can also be turned by a quarter
 * rotation and warped by a pre-transform affine map. The result goes to GeoTIFF, to writeGeoPdf,
 * or to PNG, JPG or WebP through ImageIO. JPG work uses an RGB image type without alpha and a
 * white background, while other formats use ARGB and can stay transparent. The last two functions
 * convert between the geometry library's AffineTransformation and AWT's AffineTransform.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.core.gis.geotiff.GeoTiffWriter
import de.zalrarix.kts.geom.util.AffineTransformation
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.image.AffineTransformOp
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter
import javax.imageio.metadata.IIOInvalidTreeException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Fully transparent black, used to clear non-JPG pre-transform targets so areas the warped image
 * doesn't cover stay see-through.
 */
internal val TRANSPARENT: Color = Color(0, 0, 0, 0)

// Compression type per ImageIO format; null means no explicit compression type.
private val compType: Map<String, String?> = mapOf("png" to null, "jpg" to null, "webp" to "Lossy")

/**
 * Quality 0.75 for every ImageIO format; writeGeoPdf reuses the JPG value. Because these qualities
 * are non-null, write always ends up in explicit compression mode for png, jpg and webp.
 */
private val compQuality: Map<String, Float> = mapOf("png" to 0.75f, "jpg" to 0.75f, "webp" to 0.75f)

@JvmName("awt_renderedImage")
public fun awt_renderedImage(
    width: Int,
    height: Int,
    format: String,
    render: (Graphics2D) -> Unit
): ByteArray {
    // The image type follows the format, so a JPG canvas has no alpha channel to lose on encoding.
    val image = BufferedImage(width, height, imageTypeForFormat(format))
    val graphics = image.graphics as Graphics2D
    // The caller draws onto the blank canvas; encoding then uses ImageIO defaults, not the
    // compression maps.
    render(graphics)
    return image.toEncodedBytes(format)
}

@JvmName("awt_createCroppedSubimage")
public fun awt_createCroppedSubimage(
    pageImageBytes: ByteArray, geoRef: AIPPageGeoReference?, rotationOffset: Int,
    format: String,
    description: String,
    preTransformInfo: PreTransformInfo?
): ByteArray {
    require(rotationOffset in listOf(0, 90, 180, 270)) { "Rotation offset must be one of 0, 90, 180 or 270 but was $rotationOffset" }
    require(format in listOf("png", "jpg", "webp", "tiff", "pdf"))
    { "Unsupported image format: $format. Must be 'png', 'jpg', 'webp', 'tiff' or 'pdf'." }
    // A pre-transform needs a georeference, because the transformed georeference is derived from
    // geoRef at the !! below.
    require(!(preTransformInfo != null && geoRef == null))
    val pageImage = ImageIO.read(ByteArrayInputStream(pageImageBytes))
    // Three cases: georeferenced pages are rotated and cropped, unreferenced pages with no offset
    // pass through, and others are only rotated.
    val image = if (geoRef != null)
        createCroppedSubimage(pageImage, format, rotationOffset, geoRef.info)
    else if (rotationOffset == 0) pageImage
    else copyImage(pageImage, format, rotationOffset)

    // The warp runs after cropping and rotation, so rcToRc2 works in the cropped image's pixel
    // space.
    val swapLatLonImage =
        if (preTransformInfo == null) image else copyImage(image, format, preTransformInfo)

    val targetGeoRefPage =
        if (preTransformInfo == null) geoRef else createPreTransformPageGeoReference(geoRef!!,
            preTransformInfo
        )
    // TIFF uses ZLib at quality 1.0, PDF embeds JPG at 0.75, and png/jpg/webp go through ImageIO
    // with the maps above.
    ByteArrayOutputStream().use { inMemoryOutputStream ->
        if (format == "tiff") writeGeoTiff(
            swapLatLonImage,
            targetGeoRefPage,
            "ZLib",
            1.0,
            inMemoryOutputStream,
            description
        )
        else if (format == "pdf") writeGeoPdf(
            swapLatLonImage,
            targetGeoRefPage,
            "jpg",
            compQuality["jpg"]!!,
            inMemoryOutputStream
        )
        else writeImageIo(swapLatLonImage, format, inMemoryOutputStream)
        return inMemoryOutputStream.toByteArray()
    }
}

internal fun createCroppedSubimage(pageImage: BufferedImage, imageFormat: String, rotationOffset: Int, cropInfo: GeoInfo): BufferedImage
{
    require(rotationOffset in listOf(0, 90, 180, 270)) { "Rotation offset must be one of 0, 90, 180 or 270 but was $rotationOffset" }
    when (rotationOffset)
    {
        // Crop info describes the rotated page, so for 90 or 270 the source has swapped sides:
        // info 800x600 at 90 needs a 600x800 source.
        0, 180 -> require(pageImage.width == cropInfo.pageImgWidth && pageImage.height == cropInfo.pageImgHeight)
        {
            "Source image size is not identical to size of crop information."
        }
        else -> require(pageImage.width == cropInfo.pageImgHeight && pageImage.height == cropInfo.pageImgWidth) // rotated
        {
            "Source image size is not identical to size of crop information."
        }
    }
    val x = cropInfo.cropMinX
    val y = cropInfo.cropMinY
    // Crop bounds are in rotated-page pixels; cropMinX 100 and cropMaxX 500 give a 400-wide region
    // starting at x 100. getSubimage throws if the region leaves the image.
    val w = cropInfo.cropMaxX - cropInfo.cropMinX
    val h = cropInfo.cropMaxY - cropInfo.cropMinY
    val rotatedImage = if (rotationOffset == 0) pageImage else copyImage(pageImage, imageFormat, rotationOffset)
    val subimage = rotatedImage.getSubimage(x, y, w, h)
    // getSubimage shares the parent's raster; only WebP output gets a standalone copy in a fresh
    // image.
    return if (imageFormat == "webp") copyImage(subimage, imageFormat) else subimage
}

private fun BufferedImage.toEncodedBytes(format: String): ByteArray =
    ByteArrayOutputStream().use { inMemoryOutputStream ->
        ImageIO.write(this, format, inMemoryOutputStream)
        inMemoryOutputStream.toByteArray()
    }



private fun writeGeoTiff(
    image: BufferedImage,
    geoRef: AIPPageGeoReference?,
    compType: String,
    compQuality: Double,
    outputStream: OutputStream,
    description: String
) {
    GeoTiffWriter.save(image, geoRef?.toRasterGeoReference(), outputStream, compType, compQuality, description)
}

private fun writeImageIo(image: BufferedImage, format: String, outputStream: OutputStream) {
    require(format in listOf("png", "jpg", "webp")) { "Unsupported image format: $format. Must be 'png', 'jpg' or 'webp'." }
    // Redrawing into a TYPE_3BYTE_BGR image drops the alpha channel that JPG cannot store.
    val outputImage = if (format == "jpg" && image.colorModel.hasAlpha()) {
        copyImage(image, format)  // Remove alpha channel for JPG
    } else {
        image
    }
    val stream = ImageIO.createImageOutputStream(outputStream)
    try {
        val writer = createWriter(format)
        try {
            writer.output = stream
            write(outputImage, writer, compType[format], compQuality[format])
            // The ImageOutputStream buffers, so it is flushed before the caller reads the bytes. Closing
            // it releases its cache but leaves outputStream open.
            stream.flush()
        } finally {
            writer.dispose()
        }
    } finally {
        stream.close()
    }
}

private fun createWriter(format: String): ImageWriter {
    val imageWritersByFormatName: Iterator<ImageWriter> = ImageIO.getImageWritersByFormatName(format)
    var writer: ImageWriter? = null

    // Stops at the first registered writer for the format name.
    while (imageWritersByFormatName.hasNext() && writer == null) {
        writer = imageWritersByFormatName.next()
    }

    return writer ?: throw IOException("Could not create an ImageIO writer for format: $format")
}

@Throws(IOException::class)
private fun write(img: BufferedImage, writer: ImageWriter, compType: String?, compQuality: Float?) {
    try {
        // Set the compression mode, type and quality
        val writeParam = writer.getDefaultWriteParam()
        // Copy-from-metadata mode applies only when both settings are absent, which no entry of
        // the maps above produces.
        if (compType == null && compQuality == null) {
            writeParam.setCompressionMode(ImageWriteParam.MODE_COPY_FROM_METADATA)
        } else {
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT)
        }
        if (compType != null) {
            writeParam.setCompressionType(compType)
        }
        if (compQuality != null) {
            writeParam.setCompressionQuality(compQuality)
        }

        // Write the image
        writer.write(null, IIOImage(img, null, null), writeParam)
    } catch (e: IIOInvalidTreeException) {
        // Rethrown as IOException to match the declared contract.
        throw IOException("Could not write the meta data because: " + e.localizedMessage, e)
    }
}

private fun imageTypeForFormat(forImageFormat: String) =
    if (forImageFormat == "jpg") BufferedImage.TYPE_3BYTE_BGR else BufferedImage.TYPE_INT_ARGB

fun createImage(width: Int, height: Int, format: String): BufferedImage =
    BufferedImage(width, height, imageTypeForFormat(format))

private fun copyImage(
    image: BufferedImage,
    forImageFormat: String,
    rotationOffset: Int = 0,
): BufferedImage {
    // With no rotation this is a plain redraw that converts the image to the format's type.
    if (rotationOffset == 0) {
        val newImage = createImage(image.width, image.height, forImageFormat)
        newImage.createGraphics().drawImage(image, null, 0, 0)
        return newImage
    }

    val rads = Math.toRadians(rotationOffset.toDouble())
    val sin = abs(sin(rads))
    val cos = abs(cos(rads))
    // These are the bounding box of the rotated image: at 90° sin is 1 and cos nearly 0, so
    // 600x800 becomes 800x600. floor drops the tiny leftover of cos(90°), which isn't exactly
    // zero.
    val w = floor(image.width * cos + image.height * sin)
    val h = floor(image.height * cos + image.width * sin)
    val newImage = createImage(w.toInt(), h.toInt(), forImageFormat)
    // ARGB targets start fully transparent; JPG targets have no alpha, so they are cleared to
    // white first.
    if (forImageFormat == "jpg") {
        val g2 = newImage.createGraphics()
        g2.background = Color.WHITE
        g2.clearRect(0, 0, w.toInt(), h.toInt())
    }
    // Applied to points in reverse order: shift the source centre to the origin, rotate, then move
    // to the centre of the new canvas.
    val at = AffineTransform()
    at.translate(w * 0.5, h * 0.5)
    at.rotate(rads, 0.0, 0.0)
    at.translate(-image.width * 0.5, -image.height * 0.5)
    // Bilinear interpolation smooths pixels; for multiples of 90° the samples land on whole
    // pixels.
    AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR).filter(image, newImage)
    return newImage
}

fun copyImage(
    image: BufferedImage,
    forImageFormat: String,
    preTransformInfo: PreTransformInfo
): BufferedImage {
    // toInt truncates fractional target sizes.
    val targetImageWidth = preTransformInfo.adjImageWidth.toInt()
    val targetImageHeight = preTransformInfo.adjImageHeight.toInt()
    val background = if (forImageFormat == "jpg") Color.WHITE else TRANSPARENT
    return copyImage(
        image,
        forImageFormat,
        background,
        targetImageWidth,
        targetImageHeight,
        preTransformInfo.rcToRc2
    )
}

fun copyImage(
    image: BufferedImage, forImageFormat: String, background: Color, targetImageWidth: Int, targetImageHeight: Int,
    affineTransformation: AffineTransformation
): BufferedImage {
    val newImage = createImage(targetImageWidth, targetImageHeight, forImageFormat)
    val g2 = newImage.createGraphics()
    g2.background = background
    g2.clearRect(0, 0, targetImageWidth, targetImageHeight)
    // Source pixel (0,0) and all others are mapped through the given transform, so the matrix
    // alone places and scales the image.
    g2.transform = affineTransformation.toAffineTransform()
    g2.drawImage(image, 0, 0, null)
    return newImage
}

fun AffineTransformation.toAffineTransform(): AffineTransform {
    val m = this.matrixEntries
    // matrixEntries is read as row-major [m00, m01, m02, m10, m11, m12]; AWT's constructor wants
    // m00, m10, m01, m11, m02, m12.
    return AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5])
}

fun AffineTransform.toAffineTransformation(): AffineTransformation {
    val m = DoubleArray(6)
    this.getMatrix(m)
    // getMatrix fills {m00, m10, m01, m11, m02, m12}; reordering to row-major makes this the
    // inverse of toAffineTransform.
    return AffineTransformation(m[0], m[2], m[4], m[1], m[3], m[5]);
}
