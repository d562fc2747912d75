/*
 * Writes AIP page images into an export directory, either as a whole page or as a cropped,
 * georeferenced image with optional sidecar files. exportPageImage detects the format from the
 * bytes and writes them unchanged or rotated. exportCroppedGeoreferencedPageImage checks the input
 * checksum, converts the reference points to cropped-image pixels, and may pre-transform them. It
 * then derives the geographic bounds and writes the image plus a world file or JSON .gref file,
 * depending on GeoRefType. Results and failures go into the caller's message list instead of being
 * thrown, and the produced bytes come back keyed by path.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.checksums.Checksum
import de.zalrarix.core.files.isJPEG
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.files.isPNG
import de.zalrarix.core.files.kxio.writeBytes
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.core.math.toFormattedString
import kotlinx.io.files.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Implementation of the AIP page exporter.
 */
class AIPPageExporterImpl(
    private val pageImgFitWidth: Double,
    private val pageImgFitHeight: Double,
) : AIPPageExporter {

    private companion object {
        private val log: Logger = logging()

        /**
         * Builds a file-name suffix of west, north, east and south, each formatted to 6 decimals
         * and prefixed by an underscore. On any exception it returns an empty string, so the
         * export still gets a plain name.
         */
        private fun createVFRNavGeoInfo(geoRectangle: GeoRectangle): String {
            try {
                val dp = 6 // Number of decimal places.
                return "_${geoRectangle.west.toFormattedString(dp)}_${geoRectangle.north.toFormattedString(dp)}_${geoRectangle.east.toFormattedString(dp)}_${geoRectangle.south.toFormattedString(dp)}"
            } catch (e: Exception) {
                log.error(e) { "Failed to create the geo-referencing file extension." }
                return ""
            }
        }
    }

    /**
     * Serialized as pretty-printed JSON into the .gref sidecar. Each refPointTuples entry is
     * [longitude, latitude, x, y] in pixels of the exported image.
     */
    @Serializable
    private data class GRef(
        val id: String,
        val filePath: String,
        val checksumAlgorithm: String,
        val checksumHexValue: String,
        val imgWidth: Int,
        val imgHeight: Int,
        val refPointTuples: List<DoubleArray>,
    )

    override fun exportPageImage(
        baseName: String,
        exportDir: Path,
        pageImageBytes: ByteArray,
        rotationOffset: Int,
        messagelist: MutableList<AIPModelMessage>,
    ): Path {
        /**
         * The format is taken from the byte content in the order PDF, PNG, JPEG, not from a name.
         * Anything else throws before a file is written.
         */
        val format = when {
            pageImageBytes.isPDF() -> "pdf"
            pageImageBytes.isPNG() -> "png"
            pageImageBytes.isJPEG() -> "jpg"
            else -> throw IllegalArgumentException("Unsupported image format.")
        }
        val targetPath = Path(exportDir, "$baseName.$format")

        /**
         * PDFs are written unrotated even when rotationOffset is non-zero, because only raster
         * formats go through the subimage rotation.
         */
        if (rotationOffset == 0 || format == "pdf") {
            targetPath.writeBytes(pageImageBytes)
        } else {
            val encodedSubimageBytes = createRotatedSubimage(pageImageBytes, rotationOffset, format, baseName)
            targetPath.writeBytes(encodedSubimageBytes)
        }

        /**
         * The message text contains HTML markup because it is shown as formatted text.
         */
        messagelist.add(AIPModelMessage(AIPModelMessageType.INFO, "Page export", "Selected page exported to<br><small><i>${targetPath}</i></small>."))

        return targetPath
    }

    override fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        icaoCode: String?,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean,
        verbose: Boolean,
        writeToFile: Boolean,
    ): Pair<String?, Map<Path, ByteArray>> {
        // Stays null when the checksum fails, when there are fewer than two points, or when an
        // exception occurs before the output checksum is computed.
        var croppedImageChecksumHexValue: String? = null
        val croppedImagePaths = mutableMapOf<Path, ByteArray>()

        val checksum = Checksum(geoRef.info.checksumAlgorithm)
        var actualPreTransformImages = preTransformImages
        // JPEG input skips checksum verification entirely. For other formats a mismatch stops the
        // export with only an error message.
        if (!pageImageBytes.isJPEG() && !checksum.verifyHexChecksum(pageImageBytes, geoRef.info.checksumHexValue)) {
            messagelist.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeferenced image export", "The checksum of the input image is wrong."))
        } else if (geoRef.refPoints.size >= 2) {
            // For VfrNav and SimpleVfr with three or more points, pre-transformation is forced on
            // even if the caller passed false.
            if (geoRef.refPoints.size > 2 && (geoRefType == GeoRefType.VfrNav || geoRefType == GeoRefType.SimpleVfr)) {
                actualPreTransformImages = true
            }
            try {
                // The crop size comes from the crop box, e.g. cropMinX 100 and cropMaxX 900 give a
                // width of 800.
                var croppedImageWidth = geoRef.info.cropMaxX - geoRef.info.cropMinX
                var croppedImageHeight = geoRef.info.cropMaxY - geoRef.info.cropMinY

                val refPointTuples = mutableListOf<DoubleArray>()
                for (r in geoRef.refPoints) {
                    // Shifts each pixel coordinate to the crop origin, e.g. x 150 with cropMinX
                    // 100 becomes 50.
                    refPointTuples.add(doubleArrayOf(r.longitude, r.latitude, r.x - geoRef.info.cropMinX, r.y - geoRef.info.cropMinY))
                }

                var rcToGc = createRcToGcTransform(geoRef, true)
                // With more than two points, the pre-transform info replaces the transform, the
                // image size and the reference points. Its adjusted points are taken as they are,
                // without another crop shift.
                val preTransformInfo = if (actualPreTransformImages && geoRef.refPoints.size > 2) {
                    val info = createPreTransformInfo(croppedImageWidth.toDouble(), croppedImageHeight.toDouble(), rcToGc)
                    rcToGc = info.adjRcToGc
                    croppedImageWidth = info.adjImageWidth.toInt()
                    croppedImageHeight = info.adjImageHeight.toInt()

                    refPointTuples.clear()
                    for (r in info.adjRefPoints) {
                        refPointTuples.add(doubleArrayOf(r.longitude, r.latitude, r.x, r.y))
                    }
                    info
                } else {
                    null
                }

                // The bounds use the final size and transform, so the name suffix describes the
                // image actually written.
                val gab = createGeoAreaBounds(croppedImageWidth.toDouble(), croppedImageHeight.toDouble(), rcToGc)
                val geoRefExtension = if (geoRefType == GeoRefType.VfrNav || geoRefType == GeoRefType.SimpleVfr) {
                    createVFRNavGeoInfo(gab)
                } else {
                    ""
                }
                val format = geoRefType.imageFormat
                // SimpleVfr exports with a known ICAO code are named after the code. All others
                // use baseName-geo.
                val namePrefix = if (geoRefType == GeoRefType.SimpleVfr && icaoCode != null) {
                    icaoCode
                } else {
                    "$baseName-geo"
                }
                val croppedImageName = "$namePrefix$geoRefExtension.$format"
                val croppedImagePath = Path(exportDir, croppedImageName)

                val rotationOffset = geoRef.info.rotationOffset
                val encodedSubimageBytes = createCroppedSubimage(
                    pageImageBytes, geoRef, rotationOffset, format, baseName, preTransformInfo
                )
                // When writeToFile is false nothing touches the disk, but the bytes are still
                // returned in the map.
                if (writeToFile) croppedImagePath.writeBytes(encodedSubimageBytes)
                croppedImagePaths[croppedImagePath] = encodedSubimageBytes
                // The output checksum uses the same algorithm as the input verification, and it is
                // reused in the .gref file.
                croppedImageChecksumHexValue = checksum.hexChecksum(encodedSubimageBytes)
                log.debug { "$croppedImageName checksum = $croppedImageChecksumHexValue" }

                val exportedFiles = mutableListOf<String>()
                exportedFiles.add("<small><i>${croppedImagePath}</i></small>")
                if (geoRefType == GeoRefType.EsriWf) {
                    // The world file extension depends on the image format. An unsupported format
                    // throws into the catch below, and by then the image may already be written.
                    val esriFileExtension = when (format) {
                        "jpg" -> "jgw"
                        "png" -> "pgw"
                        "webp" -> "wpw"
                        else -> throw IllegalArgumentException("Unsupported image format: $format")
                    }
                    val esriWfName = "$baseName-geo${geoRefExtension}.$esriFileExtension"
                    val esriWfNamePath = Path(exportDir, esriWfName)
                    // Writes entries in the order 0, 3, 1, 4, 2, 5. This is the world-file order
                    // when the entries are the two affine rows read left to right.
                    val m = rcToGc.getMatrixEntries()
                    val esriWfMatrixString = """${m[0]}
${m[3]}
${m[1]}
${m[4]}
${m[2]}
${m[5]}"""
                    if (writeToFile) esriWfNamePath.writeString(esriWfMatrixString)
                    croppedImagePaths[esriWfNamePath] = esriWfMatrixString.encodeToByteArray()
                    exportedFiles.add("<small><i>${esriWfNamePath}</i></small>")
                }
                if (geoRefType == GeoRefType.MpCoPilot) {
                    // The .gref refers to the image by file name only, together with the adjusted
                    // size and points, so both files must stay in the same directory.
                    val gRef = GRef(baseName, croppedImagePath.name, checksum.algorithm, croppedImageChecksumHexValue, croppedImageWidth, croppedImageHeight, refPointTuples)
                    val gRefName = "$baseName-geo${geoRefExtension}.gref"
                    val gRefNamePath = Path(exportDir, gRefName)
                    // A separate pretty-printing Json instance is created for every .gref export.
                    val gRefFormat = Json { prettyPrint = true }
                    val gRefString = gRefFormat.encodeToString(gRef)
                    if (writeToFile) gRefNamePath.writeString(gRefString)
                    croppedImagePaths[gRefNamePath] = gRefString.encodeToByteArray()
                    exportedFiles.add("<small><i>${gRefNamePath}</i></small>")
                }
                if (verbose) messagelist.add(AIPModelMessage(AIPModelMessageType.INFO, "Georeferenced image export", "Georeferenced, cropped image of selected page exported to<br>${exportedFiles.joinToString("<br>")}."))
            } catch (e: Exception) {
                // Any failure during the export becomes an error message. Paths added to the map
                // before the failure are still returned.
                messagelist.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeferenced image export", "Failed to export georeferenced, cropped image of selected page '${baseName}'."))
                log.error(e) { "Exception:" }
            }
        } else {
            // Two points are the minimum the transform is built from.
            messagelist.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeferenced image export", "The georeferenced export only works with two or more reference points."))
        }
        // toMap returns a copy, so later changes to the local map do not affect the caller.
        return Pair(croppedImageChecksumHexValue, croppedImagePaths.toMap())
    }

    /**
     * The fit sizes passed here are used instead of the constructor values. Unlike the other
     * methods, exportDir is a String.
     */
    override fun exportPageImagesAsPDF(
        baseName: String,
        exportDir: String,
        pageImgFitWidth: Double,
        pageImgFitHeight: Double,
        pdfPageInfos: MutableList<PDFPageInfo>,
        messagelist: MutableList<AIPModelMessage>,
    ): Path {
        // Delegates to the platform-specific top-level implementation.
        return de.zalrarix.aipbrowserde.model.aip.internal.exporter.exportPageImagesAsPDF(baseName, exportDir, pageImgFitWidth, pageImgFitHeight, pdfPageInfos, messagelist)
    }

}
