// A replacement for the maker's de.zalrarix.core.gis.geotiff.GeoTiffWriter: writes a TIFF with the JDK's ImageIO TIFF
// writer and adds the GeoTIFF tags for WGS 84 (EPSG:4326) longitude/latitude.
package de.zalrarix.core.gis.geotiff

import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.ImageWriteParam
import javax.imageio.plugins.tiff.BaselineTIFFTagSet
import javax.imageio.plugins.tiff.TIFFDirectory
import javax.imageio.plugins.tiff.TIFFField
import javax.imageio.plugins.tiff.TIFFTag

object GeoTiffWriter {
    private const val TAG_MODEL_PIXEL_SCALE = 33550
    private const val TAG_MODEL_TIEPOINT = 33922
    private const val TAG_MODEL_TRANSFORMATION = 34264
    private const val TAG_GEO_KEY_DIRECTORY = 34735

    // Header (version 1, revision 1.0, 3 keys), then GTModelType = geographic, GTRasterType = pixel is area,
    // GeographicType = EPSG:4326.
    private val wgs84GeoKeys = charArrayOf(
        1.toChar(), 1.toChar(), 0.toChar(), 3.toChar(),
        1024.toChar(), 0.toChar(), 1.toChar(), 2.toChar(),
        1025.toChar(), 0.toChar(), 1.toChar(), 1.toChar(),
        2048.toChar(), 0.toChar(), 1.toChar(), 4326.toChar(),
    )

    /** A null geoRef writes a plain TIFF. */
    fun save(
        image: BufferedImage,
        geoRef: RasterGeoReference?,
        out: OutputStream,
        compressionType: String,
        compressionQuality: Double,
        description: String
    ) {
        val writer = ImageIO.getImageWritersByFormatName("tiff").next()
        try {
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                this.compressionType = compressionType
                this.compressionQuality = compressionQuality.toFloat()
            }
            val directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param)
            )
            directory.addTIFFField(
                TIFFField(
                    BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION),
                    TIFFTag.TIFF_ASCII, 1, arrayOf(description)
                )
            )
            if (geoRef != null) {
                val m = geoRef.matrixEntries
                if (m[1] == 0.0 && m[3] == 0.0) {
                    // North-up: pixel size (y counted downwards) and the upper left corner.
                    directory.addTIFFField(doubles("ModelPixelScaleTag", TAG_MODEL_PIXEL_SCALE, m[0], -m[4], 0.0))
                    directory.addTIFFField(doubles("ModelTiepointTag", TAG_MODEL_TIEPOINT, 0.0, 0.0, 0.0, m[2], m[5], 0.0))
                } else {
                    directory.addTIFFField(
                        doubles(
                            "ModelTransformationTag", TAG_MODEL_TRANSFORMATION,
                            m[0], m[1], 0.0, m[2], m[3], m[4], 0.0, m[5], 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0
                        )
                    )
                }
                val geoKeyTag = TIFFTag("GeoKeyDirectoryTag", TAG_GEO_KEY_DIRECTORY, 1 shl TIFFTag.TIFF_SHORT)
                directory.addTIFFField(TIFFField(geoKeyTag, TIFFTag.TIFF_SHORT, wgs84GeoKeys.size, wgs84GeoKeys))
            }
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(image, null, directory.asMetadata), param)
            }
        } finally {
            writer.dispose()
        }
    }

    private fun doubles(name: String, number: Int, vararg values: Double): TIFFField =
        TIFFField(TIFFTag(name, number, 1 shl TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE, values.size, values)
}
