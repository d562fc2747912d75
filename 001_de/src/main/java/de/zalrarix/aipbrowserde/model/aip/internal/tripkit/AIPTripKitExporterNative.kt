/*
 * Builds a trip-kit: a container directory under the export directory holding aerodrome and other
 * AIP pages as PDFs, georeferenced chart images, JSON tables of contents and GeoJSON coverage
 * files, which can then be zipped and handed to an externalizer. exportTripKit times the run and
 * delegates to doExportTripKit. That method first checks the AIP variant, the export directory and
 * the container name, and clears old output. It then writes pages, charts, toc.json and the ZIP in
 * that order. A volatile cancellation flag is checked between steps, and a cancelled run deletes
 * its partial output. Any throwable also removes the container contents and the ZIP, and the
 * finally block emits a terminal progress event if none was set yet.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.germanGeoBounds
import de.zalrarix.aipbrowserde.model.aip.internal.MpCoPilotImageConfig
import de.zalrarix.aipbrowserde.model.aip.internal.MpCoPilotImageSourceConfig
import de.zalrarix.aipbrowserde.model.aip.internal.getZuluDateTimeNow
import de.zalrarix.aipbrowserde.model.aip.internal.sanitizeAsFilename
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoJsonFeatures
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.coveredAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createGeoChartAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createPreTransformPageGeoReference
import de.zalrarix.aipbrowserde.model.progress.ProgressEventType
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.files.okio.startsWith
import de.zalrarix.core.files.okio.zipDirectory
import de.zalrarix.core.logging.logging

import kotlin.concurrent.Volatile
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

import net.swiftzer.semver.SemVer

import okio.FileSystem

/**
 * Native implementation of AIPTripKitExporter; the externalizerService is consulted only at the
 * very end, after the ZIP exists, to decide whether the archive must be moved elsewhere.
 */
internal class AIPTripKitExporterNative(
    aipTripKitInteractionModel: AIPTripKitInteractionModel,
    progressHandler: TripKitExportProgressHandler,
    defaultExportDir: Path,
    private val externalizerService: ExternalizerService,
) : AIPTripKitExporter(aipTripKitInteractionModel, progressHandler, defaultExportDir) {

    companion object {
        /**
         * Shared logger for timing output and for failures caught in doExportTripKit.
         */
        private val log = logging()
    }

    /**
     * prettyPrint keeps the written TOC files readable; explicitNulls = false drops null-valued
     * properties from the output instead of writing them as null, while ignoreUnknownKeys and
     * coerceInputValues only matter when decoding, which this class does not do.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Each version is written into its TOC file as the string "1.0.0" via toString().
     */
    private val tripKitTocVersion = SemVer.parse("1.0.0")
    private val tripKitChartsTocVersion = SemVer.parse("1.0.0")
    private val tripKitPagesTocVersion = SemVer.parse("1.0.0")

    /**
     * These names are used both as real subdirectories of the container and as prefixes of the
     * relative paths recorded in the TOC files, so both must change together; they are also passed
     * to cleanContainerPath.
     */
    private val pagesDirName = "pages"
    private val chartsDirName = "charts"

    /**
     * Volatile so a value written by cancelExport on another thread is seen by the export loops;
     * it is only polled between references and charts, so a PDF or image export already running
     * finishes before cancellation takes effect.
     */
    @Volatile
    private var cancelled = false

    /**
     * With neither charts nor pages configured, only a progress message is sent and nothing is
     * written; the elapsed time is logged in both cases.
     */
    override suspend fun exportTripKit(tripKitConfig: TripKitConfig) {
        val timeSource = TimeSource.Monotonic.markNow()
        if (tripKitConfig.charts == null && tripKitConfig.pages == null) {
            progressHandler.progress(
                0,
                "No charts or pages configuration specified.",
            )
        } else doExportTripKit(tripKitConfig.name, tripKitConfig.description, tripKitConfig)
        val executionTime = timeSource.elapsedNow()
        log.debug { "Trip-kit '${tripKitConfig.name}' created in $executionTime" }
    }

    /**
     * Only raises the flag; doExportTripKit notices it at its next check and then deletes what it
     * has written.
     */
    override fun cancelExport() {
        cancelled = true
    }

    /**
     * Early returns inside the inner try skip its catch block, so nothing is cleaned up on those
     * paths, but the outer finally still runs and emits the terminal progress event.
     */
    private suspend fun doExportTripKit(name: String, description: String?, tripKitConfig: TripKitConfig) {
        try {
            // Reset at the start so a cancellation left over from an earlier run does not abort
            // this one.
            cancelled = false

            // Checked before the file system is touched, so a mismatched configuration leaves
            // earlier output untouched.
            if (tripKitConfig.aipVariant != aipTripKitInteractionModel.aipVariant) {
                progressHandler.addMessage(
                    type = AIPModelMessageType.ERROR,
                    caption = "Trip-Kit export",
                    text = "Currently selected AIP variant is not compatible with trip-kit configuration."
                )
                return
            }

            val exportDirPath = getExportDirPath(tripKitConfig.exportDir)
            // Kept nullable and assigned step by step so the catch block removes only paths that
            // were actually computed.
            var containerPath: Path? = null
            var zipFilePath: Path? = null
            // Any Throwable thrown from here on, including a coroutine CancellationException,
            // reaches the catch below. That catch removes the container contents and the ZIP, then
            // rethrows a cancellation or reports the message.
            try {
                // This and the next two checks return before cleanContainerPath, so on these
                // errors nothing on disk is deleted.
                if (!SystemFileSystem.exists(exportDirPath)) {
                    progressHandler.addMessage(
                        type = AIPModelMessageType.ERROR,
                        caption = "Trip-Kit export",
                        text = "No export directory exists at<br><i>'$exportDirPath'</i>."
                    )
                    return
                }

                // A name that is empty or only whitespace after sanitizing cannot serve as a
                // directory name and is rejected.
                val containerName = sanitizeAsFilename(name)
                if (containerName.isBlank()) {
                    progressHandler.addMessage(
                        type = AIPModelMessageType.ERROR,
                        caption = "Trip-Kit export",
                        text = "No valid container name specified."
                    )
                    return
                }

                containerPath = Path(exportDirPath, containerName)
                // Confirms the container lies under the export directory before cleanContainerPath
                // deletes anything inside it.
                if (!containerPath.toOkioPath().startsWith(exportDirPath.toOkioPath())) {
                    progressHandler.addMessage(
                        type = AIPModelMessageType.ERROR,
                        caption = "Trip-Kit export",
                        text = "The specified container is not inside the export directory."
                    )
                    return
                }
                // Old output from an earlier export with the same name is removed first, so files
                // no longer selected do not linger in the container.
                cleanContainerPath(containerPath, tripKitConfig, pagesDirName, chartsDirName)
                // The ZIP sits next to the container as "<containerName>.zip"; a stale archive is
                // deleted so it cannot survive a noZIP run or mix with a new one.
                zipFilePath = Path(exportDirPath, "$containerName.zip")
                if (SystemFileSystem.exists(zipFilePath)) SystemFileSystem.delete(zipFilePath)

                val creationDateTime = getZuluDateTimeNow()
                val airacCycleDuration = DatePeriod(days = 28)
                // LocalDate.parse expects an ISO date; a malformed value throws, and the catch
                // block cleans up and reports it.
                val effectiveDate = LocalDate.parse(aipTripKitInteractionModel.currentEffectiveIsoDate)
                // The expiry written to toc.json is 28 days (one AIRAC cycle) after the effective
                // date.
                val expirationDate = effectiveDate.plus(airacCycleDuration)

                val pages = tripKitConfig.pages
                val charts = tripKitConfig.charts

                // The mark is set before the null and cancellation checks, so pagesCreationTime is
                // near zero when pages are skipped.
                val timeSourcePagesCreation = TimeSource.Monotonic.markNow()
                if (pages != null && !cancelled) {
                    val pagesDirPath = Path(containerPath, pagesDirName)
                    SystemFileSystem.createDirectories(pagesDirPath)
                    // A null or empty coveredArea falls back to germanGeoBounds as the single
                    // polygon.
                    val pagesAreaBoundary =
                        if (pages.coveredArea.isNullOrEmpty()) {
                            coveredAreaBoundary(
                                listOf(germanGeoBounds),
                                exportDirPath
                            )
                        } else {
                            coveredAreaBoundary(
                                pages.coveredArea,
                                exportDirPath
                            )
                        }
                    // Incremented once per exported PDF in per-reference mode; in single-file mode
                    // the current value is passed once, unchanged.
                    var counterOffset = 0
                    val allReferences = getAllReferences(tripKitConfig)
                    val pagesAreaFeatures = GeoJsonFeatures()
                    pagesAreaFeatures.addFeature(
                        geometry = pagesAreaBoundary,
                        featureName = "GeoPagesAreaBoundary",
                        properties = mapOf("name" to "GeoPagesAreaBoundary")
                    )
                    // Add GeoJSON point features for aerodrome folder references with a known location.
                    for (reference in allReferences) {
                        // Only aerodrome folder references get a point feature, and only when
                        // aerodromeLocations knows their ICAO code; the rest are skipped without a
                        // message.
                        if (aipTripKitInteractionModel.isAerodromeFolderReference(reference)) {
                            val icaoExtracts = aipTripKitInteractionModel.getAerodromeICAOExtracts(reference)
                            val location = aipTripKitInteractionModel.aerodromeLocations[icaoExtracts.icaoCode]
                            if (location != null) {
                                pagesAreaFeatures.addFeature(
                                    longitude = location.longitude,
                                    latitude = location.latitude,
                                    featureName = icaoExtracts.icaoCode,
                                    properties = aerodromeProperties(icaoExtracts)
                                )
                            }
                        }
                    }
                    // Only an explicit false selects one PDF per reference; any other value takes
                    // the single-file branch below.
                    if (pages.asSingleFile == false) {
                        val filePaths = mutableListOf<String>()
                        for (reference in allReferences) {
                            // Breaking here still writes pages_toc.json for the files done so far,
                            // but the cancellation check after the charts step then deletes the
                            // whole container.
                            if (cancelled) break
                            // Folder references with useICAOSubdirs go to
                            // pages/<icaoCountry>/<icaoCode>/<aerodromeName>.pdf; every other
                            // reference goes flat into the pages directory.
                            if (pages.useICAOSubdirs && pages.asSingleFile == false &&
                                aipTripKitInteractionModel.isAerodromeFolderReference(reference)
                            ) {
                                val icaoExtracts = aipTripKitInteractionModel.getAerodromeICAOExtracts(reference)
                                val icaoPagesDirName =
                                    "$pagesDirName/${icaoExtracts.icaoCountry}/${icaoExtracts.icaoCode}"
                                val icaoPagesDirPath = Path(containerPath, icaoPagesDirName)
                                SystemFileSystem.createDirectories(icaoPagesDirPath)
                                // Paths are recorded relative to the container before the export
                                // runs, in the same order as allReferences.
                                filePaths += "$icaoPagesDirName/${icaoExtracts.aerodromeName}.pdf"
                                aipTripKitInteractionModel.exportPagesAsPDF(
                                    filename = icaoExtracts.aerodromeName,
                                    exportDirCanonicalPath = icaoPagesDirPath.toString(),
                                    pageReferences = listOf(reference),
                                    counterOffset = counterOffset++,
                                    progressHandler = progressHandler
                                )
                                // The PDF is still exported under the artificial code; the warning
                                // only tells the user that the code was generated.
                                if (icaoExtracts.isArtificial) {
                                    progressHandler.addMessage(
                                        type = AIPModelMessageType.WARNING,
                                        caption = "Trip-Kit export",
                                        text = "Artificial ICAO code '${icaoExtracts.icaoCode}' generated " +
                                                "for aerodrome '${icaoExtracts.aerodromeName}'."
                                    )
                                }
                            } else {
                                // For aerodrome references the ICAO code is removed from the
                                // sanitized title and then put in front of it; for example, code
                                // "ABCD" and a sanitized title "ABCD Town" give "ABCD_Town". Any
                                // other reference uses its sanitized title alone.
                                val baseName = when {
                                    aipTripKitInteractionModel.isAerodromeFolderReference(reference) ||
                                            aipTripKitInteractionModel.isAerodromePageReference(reference) -> {
                                        val icaoExtracts = aipTripKitInteractionModel.getAerodromeICAOExtracts(reference)
                                        "${icaoExtracts.icaoCode}_${
                                            sanitizeAsFilename(reference.title_en)
                                                .replace(icaoExtracts.icaoCode, "")
                                                .trim()
                                        }"
                                    }

                                    else -> sanitizeAsFilename(reference.title_en)
                                }
                                filePaths += "$pagesDirName/$baseName.pdf"
                                aipTripKitInteractionModel.exportPagesAsPDF(
                                    filename = baseName,
                                    exportDirCanonicalPath = pagesDirPath.toString(),
                                    pageReferences = listOf(reference),
                                    counterOffset = counterOffset++,
                                    progressHandler = progressHandler
                                )
                            }
                        }
                        // Lists the relative PDF paths gathered above, next to the PDFs in the
                        // pages directory.
                        val pagesTocPath = Path(pagesDirPath, "pages_toc.json")
                        pagesTocPath.writeString(
                            jsonFormat.encodeToString(
                                serializer<PagesToc>(),
                                PagesToc(tripKitPagesTocVersion.toString(), filePaths.toList())
                            )
                        )
                    } else {
                        // All references go into one PDF named after the container, and the TOC
                        // lists just that one path.
                        aipTripKitInteractionModel.exportPagesAsPDF(
                            filename = containerName,
                            exportDirCanonicalPath = pagesDirPath.toString(),
                            pageReferences = allReferences,
                            counterOffset = counterOffset,
                            progressHandler = progressHandler
                        )
                        val pagesTocPath = Path(pagesDirPath, "pages_toc.json")
                        pagesTocPath.writeString(
                            jsonFormat.encodeToString(
                                serializer<PagesToc>(),
                                PagesToc(tripKitPagesTocVersion.toString(), listOf("$pagesDirName/$containerName.pdf"))
                            )
                        )
                    }
                    // The coverage file holds the area polygon plus the aerodrome points gathered
                    // before the PDFs were exported.
                    pagesAreaFeatures.write(Path(pagesDirPath, "covered_pages_area.geojson"))
                }
                // Measures only the pages step; the charts and ZIP times are added separately
                // later.
                val pagesCreationTime = timeSourcePagesCreation.elapsedNow()

                val timeSourceChartsCreation = TimeSource.Monotonic.markNow()
                if (charts != null && !cancelled) {
                    val chartsPath = Path(containerPath, chartsDirName)
                    SystemFileSystem.createDirectories(chartsPath)
                    // The image format decides which georeference mapping is used and, for
                    // MpCoPilot, whether image_configurations.json is written.
                    val geoRefType = charts.imageFormat.toGeoRefType()
                    val chartsAreaBoundary =
                        if (charts.coveredArea.isNullOrEmpty()) {
                            coveredAreaBoundary(
                                coordinates = listOf(germanGeoBounds),
                                exportDirCanonicalPath = exportDirPath
                            )
                        } else {
                            coveredAreaBoundary(
                                coordinates = charts.coveredArea,
                                exportDirCanonicalPath = exportDirPath
                            )
                        }

                    // allChartsCounter keeps this initial size and is used only in the debug
                    // summary below.
                    val allGeoReferences = aipTripKitInteractionModel.pageGeoReferences(chartsAreaBoundary)
                    var allChartsCounter = allGeoReferences.size
                    var scaleChartsCounter = 0
                    var selectedChartsCounter = 0
                    val chartsMetadata = mutableListOf<ChartMetadata>()
                    val chartsAreaFeatures = GeoJsonFeatures()
                    val mpCoPilotImageSourceConfigs = mutableListOf<MpCoPilotImageSourceConfig>()
                    chartsAreaFeatures.addFeature(
                        geometry = chartsAreaBoundary,
                        featureName = "GeoChartsAreaBoundary",
                        properties = mapOf("name" to "GeoChartsAreaBoundary")
                    )
                    for (geoRef in allGeoReferences) {
                        if (cancelled) break
                        val geoInfo = geoRef.info
                        // Both scale bounds are inclusive: with minInvScale 100000 and maxInvScale
                        // 500000, a chart at 500000 is kept and one at 500001 is skipped before
                        // the intersection test.
                        if (geoInfo.invScale >= charts.minInvScale && geoInfo.invScale <= charts.maxInvScale) {
                            val geoChartAreaBoundary = geoRef.createGeoChartAreaBoundary()
                            scaleChartsCounter++
                            if (chartsAreaBoundary.intersects(geoChartAreaBoundary)) {
                                // Counts charts that pass both the scale and the boundary test;
                                // this count is the progress value shown, not the number of images
                                // actually written.
                                selectedChartsCounter++

                                progressHandler.progress(
                                    current = selectedChartsCounter,
                                    message = "Exporting chart for '${geoRef.name}'",
                                )

                                // Get the page image.
                                val result = aipTripKitInteractionModel.pageImage(geoInfo.permPageId)
                                // Charts without an image or with an inconsistent georeference are
                                // skipped without a message and without a TOC entry.
                                if (result.pageImage != null && result.pageGeoReferenceIsConsistent) {
                                    val messagelist = mutableListOf<Pair<AIPModelMessageType, String>>()

                                    val icaoExtracts = aipTripKitInteractionModel.getAerodromeICAOExtracts(geoInfo.permPageId)
                                    // The ICAO code is removed from the sanitized chart name and
                                    // then put in front with an underscore, as in the page file
                                    // names above.
                                    val baseName =
                                        sanitizeAsFilename(geoRef.name).replace(icaoExtracts.icaoCode, "").trim()
                                    val nativeBaseName =
                                        icaoExtracts.icaoCode + "_" + baseName

                                    // VfrNav and SimpleVfr always get pre-transformed images;
                                    // other formats follow the configuration.
                                    val preTransformImages =
                                        if (geoRefType == GeoRefType.VfrNav || geoRefType == GeoRefType.SimpleVfr) true
                                        else charts.preTransformImages

                                    // A null checksum means the image was not written; problems
                                    // are collected in messagelist and reported after this block,
                                    // whether or not the export succeeded.
                                    val (croppedImageChecksumHexValue, croppedImagePaths) =
                                        aipTripKitInteractionModel.exportCroppedGeoreferencedPageImage(
                                            filename = nativeBaseName,
                                            icaoCode = icaoExtracts.icaoCode,
                                            exportDirPath = chartsPath,
                                            image = result.pageImage,
                                            geoRef = geoRef,
                                            geoReferenceMappingType = geoRefType,
                                            messagelist = messagelist,
                                            preTransformImages = preTransformImages,
                                            false
                                        )
                                    if (croppedImageChecksumHexValue != null) {
                                        // Export succeeded.
                                        val needsPreTransform = preTransformImages && geoRef.refPoints.size > 2
                                        // The georeference and its boundary are rebuilt only when
                                        // images are pre-transformed and there are more than two
                                        // reference points; with two or fewer, the original geoRef
                                        // and geoChartAreaBoundary are recorded as they are.
                                        val adjGeoRef = if (needsPreTransform) geoRef.createPreTransformPageGeoReference()
                                        else geoRef
                                        val adjGeoChartAreaBoundary =
                                            if (needsPreTransform) adjGeoRef.createGeoChartAreaBoundary()
                                            else geoChartAreaBoundary
                                        chartsAreaFeatures.addFeature(
                                            adjGeoChartAreaBoundary,
                                            adjGeoRef.info.permPageId,
                                            geoChartAreaProperties(adjGeoRef)
                                        )
                                        // Update charts_toc.json documentation.
                                        require(croppedImagePaths.size == 1)
                                        val filePath = "$chartsDirName/${croppedImagePaths.keys.first().name}"
                                        val chartMetadataItem = chartMetadata(
                                            relativeImageFilePath = filePath,
                                            checksum = croppedImageChecksumHexValue,
                                            geoRef = adjGeoRef,
                                            displayedBoundary = adjGeoChartAreaBoundary
                                        )
                                        chartsMetadata.add(chartMetadataItem)
                                        // For MpCoPilot each chart also gets an image source entry
                                        // whose id and path are copied from its metadata item, so
                                        // the two files list the same images.
                                        if (geoRefType == GeoRefType.MpCoPilot) mpCoPilotImageSourceConfigs.add(
                                            MpCoPilotImageSourceConfig(
                                                id = chartMetadataItem.name,
                                                type = "GeoRaster",
                                                imagePath = chartMetadataItem.filePath
                                            )
                                        )
                                    }
                                    // Messages are reported per chart, even when the cropped
                                    // export failed.
                                    progressHandler.addMessages(messagelist)
                                }
                            }
                        }
                    }
                    // The chart TOC and coverage files are skipped on cancellation because the
                    // container is deleted right afterwards.
                    if (!cancelled) {
                        // Write charts_toc.json.
                        val chartsTocPath = Path(chartsPath, "charts_toc.json")
                        // Lists metadata only for charts whose image export returned a checksum,
                        // in the order the georeferences were processed.
                        chartsTocPath.writeString(
                            jsonFormat.encodeToString(
                                serializer<ChartsToc>(),
                                ChartsToc(tripKitChartsTocVersion.toString(), chartsMetadata.toList())
                            )
                        )
                        // Write covered_charts_area.geojson.
                        chartsAreaFeatures.write(Path(chartsPath, "covered_charts_area.geojson"))
                        // Write image_configurations.json for mpCoPilot.
                        if (geoRefType == GeoRefType.MpCoPilot) {
                            // image_configurations.json carries the same creation time that goes
                            // into toc.json.
                            val imageConfigPath = Path(chartsPath, "image_configurations.json")
                            imageConfigPath.writeString(
                                jsonFormat.encodeToString(
                                    serializer<MpCoPilotImageConfig>(),
                                    MpCoPilotImageConfig(
                                        date = creationDateTime.toString(),
                                        imageConfigs = mpCoPilotImageSourceConfigs.toList()
                                    )
                                )
                            )
                        }
                        // The three counts shrink in steps (all, within scale, within scale and
                        // boundary), which helps to tune minInvScale, maxInvScale and coveredArea.
                        log.debug {
                            "\nNumber of available charts: $allChartsCounter" +
                                    "\nNumber of charts within scale range: $scaleChartsCounter" +
                                    "\nNumber of selected charts within scale range and route boundary: $selectedChartsCounter."
                        }
                    }
                }
                val chartsCreationTime = timeSourceChartsCreation.elapsedNow()

                // Cancellation is checked once more after both steps, so a cancel raised during
                // chart export still discards pages written earlier; this return also goes through
                // the outer finally.
                if (cancelled) {
                    cleanContainerPath(containerPath, tripKitConfig, pagesDirName, chartsDirName)
                    if (SystemFileSystem.exists(zipFilePath)) SystemFileSystem.delete(zipFilePath)
                    progressHandler.addMessage(
                        type = AIPModelMessageType.WARNING,
                        caption = "Trip-Kit export",
                        text = "The trip-kit export was cancelled."
                    )
                    return
                }

                // Write toc.json.
                val tocPath = Path(containerPath, "toc.json")
                // toc.json is written only after both steps finished without cancellation, so a
                // container holding it came from a complete run.
                tocPath.writeString(
                    jsonFormat.encodeToString(
                        serializer<Toc>(),
                        Toc(
                            tocVersion = tripKitTocVersion.toString(),
                            name = name,
                            abbreviation = tripKitConfig.abbreviation,
                            description = description,
                            created = creationDateTime.toString(),
                            validity = effectiveDate.toString(),
                            expires = expirationDate.toString()
                        )
                    )
                )

                // A var because the ZIP creation time is added later, when a ZIP is built.
                var tripKitCreationTime = pagesCreationTime + chartsCreationTime

                // With noZIP the finished container stays on disk and the stale-ZIP deletion above
                // means no archive exists.
                if (tripKitConfig.noZIP) {
                    val formattedTimeSpan = tripKitCreationTime.formatted()
                    progressHandler.progress(
                        current = 0,
                        message = "The selected charts and pages where exported in $formattedTimeSpan to" +
                                "<br>'$containerPath'.",
                    )
                    return
                }

                val timeSourceZIPCreation = TimeSource.Monotonic.markNow()
                progressHandler.progress(
                    current = 0,
                    message = "Creating ZIP file ... (Please be patient.)",
                )
                // The whole container directory is packed into the ZIP path chosen earlier, which
                // lies outside the container.
                zipDirectory(
                    fileSystem = FileSystem.SYSTEM,
                    source = containerPath.toOkioPath(),
                    zipFile = zipFilePath.toOkioPath(),
                    prefixDirName = false
                )
                // Only the time for zipping; it is added to the pages and charts time for the
                // final message.
                val zipCreationTime = timeSourceZIPCreation.elapsedNow()

                tripKitCreationTime += zipCreationTime

                // The existence check guards against handing a missing archive to the
                // externalizer; otherwise the ZIP stays next to the container.
                if (externalizerService.isExternalizationRequired() && SystemFileSystem.exists(zipFilePath)) {
                    progressHandler.progress(
                        current = 0,
                        message = "Externalizing ZIP file ...",
                    )
                    // Clean up the container directory.
                    cleanContainerPath(containerPath, tripKitConfig, pagesDirName, chartsDirName, false)
                    // The container has already been cleaned at this point, so only the archive is
                    // handed over.
                    externalizerService.externalize(zipFilePath, true)
                    val formattedTimeSpan = tripKitCreationTime.formatted()
                    progressHandler.progress(
                        current = 0,
                        message = "The selected charts and pages where exported in $formattedTimeSpan to" +
                                "<br>'${zipFilePath.name}'" +
                                "<br>in 'Download' folder.",
                    )
                } else {
                    val formattedTimeSpan = tripKitCreationTime.formatted()
                    progressHandler.progress(
                        current = 0,
                        message = "The selected charts and pages where exported in $formattedTimeSpan to" +
                                "<br>'$zipFilePath'.",
                    )
                }
            } catch (t: Throwable) {
                // Clean up partially created files and directories.
                containerPath?.let { cleanContainerPath(it, tripKitConfig, pagesDirName, chartsDirName) }
                // Only the paths already assigned are cleaned up.
                zipFilePath?.let { if (SystemFileSystem.exists(it)) SystemFileSystem.delete(it) }
                // Cleanup has already run; a coroutine cancellation is rethrown so the caller's
                // coroutine is still cancelled, and no error message is shown for it.
                if (t is CancellationException) throw t
                // Report the exception to the user.
                progressHandler.addMessage(
                    type = AIPModelMessageType.ERROR,
                    caption = "Trip-Kit export",
                    text = "Export of trip-kit to '<i>${containerPath ?: exportDirPath}</i>' failed.${t.message?.let { "<br>$it" } ?: ""}",
                )
                // The full stack trace goes to the log, while the user message above shows only
                // the exception message.
                log.error(t) { "Exception:" }
            }
        } finally {
            // Emits a terminal event only when none exists yet, so an earlier one set elsewhere is
            // not overwritten; this runs after every return, exception and rethrown cancellation.
            when (progressHandler.getTerminalProgressEvent()) {
                null ->
                    progressHandler.setProgress(
                        type = ProgressEventType.TERMINAL,
                        caption = "Exporting ${tripKitConfig.name} file finished.",
                        timestamp = Clock.System.now()
                    )

                else -> {}
            }
        }
    }

}
