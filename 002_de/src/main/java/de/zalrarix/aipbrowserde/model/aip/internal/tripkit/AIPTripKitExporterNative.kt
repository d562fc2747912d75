/*
 * Builds a trip-kit on disk from a TripKitConfig: a container directory inside the export
 * directory holding PDF pages, georeferenced chart images, JSON tables of contents and GeoJSON
 * coverage files, which can then be zipped and passed to an externalizer. exportTripKit times the
 * run and hands off to doExportTripKit. That method checks the AIP variant, the export directory
 * and the container name, then writes pages, charts and the top-level toc.json in that order. The
 * volatile cancelled flag is shared with cancelExport and checked between pages, between charts
 * and before the final writes; a cancel or any thrown error cleans the container and deletes the
 * ZIP. Whatever happens inside doExportTripKit, its finally block reports a terminal progress
 * event unless one was already set.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.germanGeoBounds
import de.zalrarix.aipbrowserde.model.aip.internal.MpCoPilotImageConfig
import de.zalrarix.aipbrowserde.model.aip.internal.MpCoPilotImageSourceConfig
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoJsonFeatures
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.coveredAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createGeoChartAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createPreTransformPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.zuluDateTimeNow
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.sanitizeAsFilename
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.files.okio.startsWith
import de.zalrarix.core.files.okio.zipDirectory
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.core.progress.ProgressEventType
import kotlin.concurrent.Volatile
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer

/**
 * Writes files directly through SystemFileSystem and okio; the three base-class arguments are
 * passed up unchanged, and externalizerService is consulted only after zipping, to decide whether
 * the ZIP is handed on.
 */
class AIPTripKitExporterNative(
    aipTripKitInteractionModel: AIPTripKitInteractionModel,
    progressHandler: TripKitExportProgressHandler,
    defaultExportDir: Path,
    private val externalizerService: ExternalizerService,
) :
    AIPTripKitExporter(aipTripKitInteractionModel, progressHandler, defaultExportDir) {

    companion object {
        private val log: Logger = logging()
    }

    /**
     * Shared JSON format for every TOC and image configuration file written here; prettyPrint
     * makes the files readable, and with explicitNulls off a null property is left out of the
     * output instead of written as null. The two lenient options affect decoding only.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Format versions written as strings into toc.json, charts_toc.json and pages_toc.json
     * respectively; each parses to "1.0.0".
     */
    private val tripKitTocVersion = SemVer.parse("1.0.0")
    private val tripKitChartsTocVersion = SemVer.parse("1.0.0")
    private val tripKitPagesTocVersion = SemVer.parse("1.0.0")

    /**
     * These names serve both as directory names under the container and as the leading segment of
     * the relative paths listed in the TOC files, so changing one changes both.
     */
    private val pagesDirName = "pages"
    private val chartsDirName = "charts"

    @Volatile
    private var cancelled = false

    /**
     * The monotonic mark measures the whole call, including the early-exit path, and the duration
     * is logged either way.
     */
    override fun exportTripKit(tripKitConfig: TripKitConfig) {
        val durationMark = TimeSource.Monotonic.markNow()
        // With neither pages nor charts configured nothing is written and doExportTripKit is not
        // entered, so this class sets no terminal progress event in that case.
        if (tripKitConfig.charts == null && tripKitConfig.pages == null) {
            progressHandler.progress(0, "No charts or pages configuration specified.")
        } else {
            // progressHandler must also implement CountingProgress: the cast runs here, before
            // doExportTripKit's try block, so a handler of another type throws ClassCastException
            // with no cleanup and no terminal event.
            doExportTripKit(
                tripKitConfig.name,
                tripKitConfig.description,
                tripKitConfig,
                progressHandler as CountingProgress
            )
        }
        val executionTime = durationMark.elapsedNow()
        log.debug { "Trip-kit '${tripKitConfig.name}' created in $executionTime" }
    }

    /**
     * Only raises the flag; the running export notices it at its next check, finishes the current
     * page or chart first, and then cleans up.
     */
    override fun cancelExport() {
        cancelled = true
    }

    /**
     * Every outcome, including failed checks, is reported through progressHandler messages rather
     * than thrown, apart from errors raised outside the inner try.
     */
    private fun doExportTripKit(
        name: String,
        description: String,
        tripKitConfig: TripKitConfig,
        progress: CountingProgress
    ) {
        try {
            // Reset at the start so a cancel from an earlier export does not stop this one; a
            // cancel requested before this line has no effect on this run.
            cancelled = false
            // The configuration must belong to the AIP variant currently loaded in the interaction
            // model; otherwise only an error message is added.
            if (tripKitConfig.aipVariant == aipTripKitInteractionModel.aipVariant) {
                val exportDirPath = getExportDirPath(tripKitConfig.exportDir)

                // Declared outside the inner try so the catch block knows how far setup got: null
                // means nothing on disk needs cleaning yet.
                var containerPath: Path? = null
                var zipFilePath: Path? = null
                try {
                    // Three checks run in order, each with its own error message: the export
                    // directory must exist, the sanitized name must not be blank, and the
                    // container must lie inside the export directory.
                    if (SystemFileSystem.exists(exportDirPath)) {
                        val containerName = sanitizeAsFilename(name)
                        if (containerName.isNotBlank()) {
                            containerPath = Path(exportDirPath, containerName)
                            // Compares okio paths so that a name still resolving outside
                            // exportDirPath after sanitizing is rejected before anything is
                            // cleaned or written.
                            if (containerPath.toOkioPath().startsWith(exportDirPath.toOkioPath())) {
                                // The container is cleaned before writing so that files from a
                                // previous export with the same name don't mix into this one.
                                cleanContainerPath(
                                    containerPath,
                                    tripKitConfig,
                                    pagesDirName,
                                    chartsDirName
                                )

                                // The ZIP sits next to the container and takes its name; any
                                // existing one is removed up front so that a cancelled or failed
                                // run can't leave an old archive looking current.
                                zipFilePath = Path(exportDirPath, "$containerName.zip")
                                if (SystemFileSystem.exists(zipFilePath)) {
                                    SystemFileSystem.delete(zipFilePath)
                                }

                                // Captured once so toc.json and image_configurations.json carry
                                // the same creation time.
                                val tripKitCreationDateTime = zuluDateTimeNow
                                val currentEffectiveDate =
                                    aipTripKitInteractionModel.currentEffectiveIsoDate
                                // The validity end written to toc.json is the current effective
                                // date plus 28 days; LocalDate.parse expects ISO format and throws
                                // otherwise, which lands in the catch block.
                                val airacCycleDuration = DatePeriod(days = 28)
                                val currentEffectiveLocalDate = LocalDate.parse(currentEffectiveDate)
                                val airacValidUntilIsoDate =
                                    currentEffectiveLocalDate.plus(airacCycleDuration)

                                // Page and chart phases are timed separately and summed later for
                                // the user message.
                                val pagesCreationDurationMark = TimeSource.Monotonic.markNow()
                                // When a cancel has already arrived, the page phase is skipped
                                // entirely, though its near-zero duration is still measured.
                                if (tripKitConfig.pages != null && !cancelled) {
                                    val pagesDirPath = Path(containerPath, pagesDirName)
                                    SystemFileSystem.createDirectories(pagesDirPath)

                                    // A null or empty covered-area list falls back to
                                    // germanGeoBounds; in this phase the computed boundary is used
                                    // only as the first GeoJSON feature.
                                    val coveredPagesArea =
                                        if (tripKitConfig.pages.coveredArea != null && tripKitConfig.pages.coveredArea.isNotEmpty()) {
                                            coveredAreaBoundary(
                                                tripKitConfig.pages.coveredArea,
                                                exportDirPath
                                            )
                                        } else {
                                            coveredAreaBoundary(listOf(germanGeoBounds), exportDirPath)
                                        }

                                    val allPagePagesReferences =
                                        getAllReferences(
                                            tripKitConfig,
                                        )

                                    // Offset passed to exportPagesAsPDF; the single-file branch
                                    // passes 0, and the per-page branch post-increments it, so the
                                    // first page gets 0, the second 1, and so on.
                                    var counterOffset = 0
                                    // The boundary feature goes in first, then one point feature
                                    // per aerodrome folder reference with a known location;
                                    // references whose ICAO code is absent from aerodromeLocations
                                    // get no feature.
                                    val geoJsonFeaturesPagesArea = GeoJsonFeatures()
                                    geoJsonFeaturesPagesArea.addFeature(
                                        coveredPagesArea,
                                        "GeoPagesAreaBoundary",
                                        mapOf("name" to "GeoPagesAreaBoundary"),
                                    )
                                    // This pass collects map points only and does not check
                                    // cancelled; it runs over all references before any PDF is
                                    // written.
                                    for (reference in allPagePagesReferences) {
                                        if (aipTripKitInteractionModel.isAerodromeFolderReference(reference)) {
                                            val aerodromeICAOExtracts =
                                                aipTripKitInteractionModel.getAerodromeICAOExtracts(
                                                    reference
                                                )
                                            val aerodromeLocation =
                                                aipTripKitInteractionModel.aerodromeLocations[aerodromeICAOExtracts.icaoCode]
                                            if (aerodromeLocation != null) {
                                                geoJsonFeaturesPagesArea.addFeature(
                                                    aerodromeLocation.longitude,
                                                    aerodromeLocation.latitude,
                                                    aerodromeICAOExtracts.icaoCode,
                                                    aerodromeProperties(aerodromeICAOExtracts)
                                                )
                                            }
                                        }
                                    }

                                    // A null asSingleFile counts as true: all references go into
                                    // one PDF named after the container, and the TOC lists just
                                    // "pages/<container>.pdf".
                                    if (tripKitConfig.pages.asSingleFile == null || tripKitConfig.pages.asSingleFile) {
                                        aipTripKitInteractionModel.exportPagesAsPDF(
                                            containerName,
                                            pagesDirPath.toString(),
                                            allPagePagesReferences,
                                            counterOffset,
                                            progress
                                        )
                                        Path(
                                            pagesDirPath,
                                            "pages_toc.json"
                                        ).writeString(
                                            jsonFormat.encodeToString(
                                                PagesToc.serializer(),
                                                PagesToc(
                                                    tripKitPagesTocVersion.toString(),
                                                    listOf("$pagesDirName/$containerName.pdf")
                                                )
                                            )
                                        )
                                    } else {
                                        // Collects the relative path of every PDF written in
                                        // per-reference mode, in export order, for pages_toc.json.
                                        val gtcFiles: MutableList<String> = ArrayList()
                                        for (pageReference in allPagePagesReferences) {
                                            // Breaking out still writes pages_toc.json and the
                                            // GeoJSON for the pages done so far; the container is
                                            // cleaned later because the top-level check sees
                                            // cancelled.
                                            if (cancelled) break

                                            // Aerodrome folders go into per-country and
                                            // per-aerodrome subdirectories only when
                                            // useICAOSubdirs is on; every other reference goes
                                            // flat into the pages directory.
                                            if (tripKitConfig.pages.useICAOSubdirs && (tripKitConfig.pages.asSingleFile == null || !tripKitConfig.pages.asSingleFile)
                                                && aipTripKitInteractionModel.isAerodromeFolderReference(pageReference)
                                            ) {
                                                val aerodromeICAOExtracts =
                                                    aipTripKitInteractionModel.getAerodromeICAOExtracts(
                                                        pageReference
                                                    )
                                                // For example, country "XX" and code "XXXX" give
                                                // pages/XX/XXXX, which holds one PDF named after the
                                                // aerodrome.
                                                val aerodromePagesDirName =
                                                    "$pagesDirName/${aerodromeICAOExtracts.icaoCountry}/${aerodromeICAOExtracts.icaoCode}"
                                                val aerodromePagesDirPath =
                                                    Path(containerPath, aerodromePagesDirName)
                                                SystemFileSystem.createDirectories(
                                                    aerodromePagesDirPath
                                                )
                                                gtcFiles.add(
                                                    "$aerodromePagesDirName/${aerodromeICAOExtracts.aerodromeName}.pdf"
                                                )
                                                aipTripKitInteractionModel.exportPagesAsPDF(
                                                    aerodromeICAOExtracts.aerodromeName,
                                                    aerodromePagesDirPath.toString(),
                                                    listOf(pageReference),
                                                    counterOffset++,
                                                    progress
                                                )
                                                // Warning only; the file is still written under the
                                                // generated code.
                                                if (aerodromeICAOExtracts.isArtificial) {
                                                    progressHandler.addMessage(
                                                        AIPModelMessageType.WARNING,
                                                        "Trip-Kit export",
                                                        "Artificial ICAO code '${aerodromeICAOExtracts.icaoCode}' generated for aerodrome '${aerodromeICAOExtracts.aerodromeName}'."
                                                    )
                                                }
                                            } else {
                                                // Aerodrome references are prefixed with their ICAO
                                                // code and an underscore; the code is first removed
                                                // from the sanitized title and the rest trimmed, so
                                                // it appears once. If sanitizing leaves a title
                                                // "XXXX Apron" unchanged, the file name becomes
                                                // "XXXX_Apron".
                                                val pdfFileName =
                                                    if (aipTripKitInteractionModel.isAerodromeFolderReference(pageReference) || aipTripKitInteractionModel.isAerodromePageReference(
                                                            pageReference
                                                        )
                                                    ) {
                                                        val aerodromeICAOExtracts =
                                                            aipTripKitInteractionModel.getAerodromeICAOExtracts(
                                                                pageReference
                                                            )
                                                        "${aerodromeICAOExtracts.icaoCode}_${
                                                            sanitizeAsFilename(
                                                                pageReference.title_en
                                                            ).replace(
                                                                aerodromeICAOExtracts.icaoCode,
                                                                ""
                                                            )
                                                                .trim()
                                                        }"
                                                    } else {
                                                        // Non-aerodrome references use their sanitized
                                                        // English title alone.
                                                        sanitizeAsFilename(pageReference.title_en)
                                                    }
                                                gtcFiles.add("$pagesDirName/$pdfFileName.pdf")
                                                aipTripKitInteractionModel.exportPagesAsPDF(
                                                    pdfFileName,
                                                    pagesDirPath.toString(),
                                                    listOf(pageReference),
                                                    counterOffset++,
                                                    progress
                                                )
                                            }
                                        }
                                        Path(
                                            pagesDirPath,
                                            "pages_toc.json"
                                        ).writeString(
                                            jsonFormat.encodeToString(
                                                PagesToc.serializer(),
                                                PagesToc(
                                                    tripKitPagesTocVersion.toString(),
                                                    gtcFiles.toList()
                                                )
                                            )
                                        )
                                    }
                                    // Written after the PDFs, even when the loop broke on cancel.
                                    val geoJsonPagesAreaPath =
                                        Path(pagesDirPath, "covered_pages_area.geojson")
                                    geoJsonFeaturesPagesArea.write(geoJsonPagesAreaPath)
                                }

                                val pagesCreationDuration = pagesCreationDurationMark.elapsedNow()

                                // Chart phase: fetch the page geo references for the covered area,
                                // filter them by scale and boundary, export each image, then write
                                // the TOC, the GeoJSON and, for MpCoPilot, the image
                                // configuration.
                                val chartsCreationDurationMark = TimeSource.Monotonic.markNow()
                                if (tripKitConfig.charts != null && !cancelled) {
                                    val chartsDirPath = Path(containerPath, chartsDirName)
                                    SystemFileSystem.createDirectories(chartsDirPath)
                                    // The configured image format decides the georeference type,
                                    // which in turn decides pre-transforming and how many files
                                    // each chart must yield.
                                    val geoRefType = toGeoRefType(tripKitConfig.charts.imageFormat)
                                    val coveredChartsArea =
                                        if (tripKitConfig.charts.coveredArea != null && tripKitConfig.charts.coveredArea.isNotEmpty()) {
                                            coveredAreaBoundary(
                                                tripKitConfig.charts.coveredArea,
                                                exportDirPath
                                            )
                                        } else {
                                            coveredAreaBoundary(listOf(germanGeoBounds), exportDirPath)
                                        }

                                    // The three counters feed only the debug log; total counts
                                    // every reference returned here, and each later counter is a
                                    // subset of the one before it.
                                    val allPageGeoReferences = aipTripKitInteractionModel.pageGeoReferences(coveredChartsArea)
                                    val totalNumberOfCharts = allPageGeoReferences.size
                                    var numberOfChartsWithinScaleRange = 0
                                    var numberOfChartsToCreate = 0
                                    val chartMetadataList: MutableList<ChartMetadata> = ArrayList()
                                    val geoJsonFeatures = GeoJsonFeatures()
                                    val mpCoPilotImageSourceConfigs: MutableList<MpCoPilotImageSourceConfig> = ArrayList()
                                    geoJsonFeatures.addFeature(
                                        coveredChartsArea,
                                        "GeoChartsAreaBoundary",
                                        mapOf("name" to "GeoChartsAreaBoundary"),
                                    )
                                    for (geoRef in allPageGeoReferences) {
                                        if (cancelled) break

                                        val info = geoRef.info
                                        // Both scale bounds are inclusive: with minInvScale 0 and
                                        // maxInvScale 500000, a chart at 1:500000 is exported and
                                        // one at 1:500001 is skipped.
                                        if (tripKitConfig.charts.minInvScale <= info.invScale && info.invScale <= tripKitConfig.charts.maxInvScale) { // respect scale range
                                            numberOfChartsWithinScaleRange++
                                            val chartPlacementBoundary = createGeoChartAreaBoundary(geoRef)
                                            // Charts inside the scale range are still dropped
                                            // unless their placement boundary overlaps the covered
                                            // area.
                                            if (coveredChartsArea.intersects(chartPlacementBoundary)) { // respect covered area boundary
                                                // Progress counts charts attempted, not charts
                                                // written: a chart whose image is missing or whose
                                                // export yields no checksum has already been
                                                // counted.
                                                numberOfChartsToCreate++
                                                progress.progress(
                                                    numberOfChartsToCreate,
                                                    "Exporting chart for '${geoRef.name}'"
                                                )
                                                // Charts with no image or an inconsistent page
                                                // georeference are skipped without a message, and
                                                // messages are collected only for charts that pass
                                                // this check.
                                                val pageImageResult = aipTripKitInteractionModel.pageImage(info.permPageId)
                                                if (pageImageResult.pageImage != null && pageImageResult.pageGeoReferenceIsConsistent) {
                                                    val messagelist: MutableList<AIPModelMessage> = ArrayList()
                                                    // Here the ICAO extracts are looked up by page id,
                                                    // whereas the pages phase looks them up by
                                                    // reference.
                                                    val aerodromeICAOExtracts = aipTripKitInteractionModel.getAerodromeICAOExtracts(info.permPageId)
                                                    // The ICAO code is stripped from the sanitized chart
                                                    // name and then put in front with an underscore, the
                                                    // same naming scheme as the per-page PDFs.
                                                    val nativeFileName = "${
                                                        sanitizeAsFilename(
                                                            geoRef.name
                                                        ).replace(aerodromeICAOExtracts.icaoCode, "").trim()
                                                    }"
                                                    val chartsResourceBaseName =
                                                        "${aerodromeICAOExtracts.icaoCode}_$nativeFileName"

                                                    // VfrNav and SimpleVfr images are always
                                                    // pre-transformed; other types only when the
                                                    // configuration asks for it.
                                                    val preTransformImages = geoRefType == GeoRefType.VfrNav || geoRefType == GeoRefType.SimpleVfr || tripKitConfig.charts.preTransformImages
                                                    val (checksum, selectedImageFiles) =
                                                        aipTripKitInteractionModel.exportCroppedGeoreferencedPageImage(
                                                            chartsResourceBaseName,
                                                            aerodromeICAOExtracts.icaoCode,
                                                            chartsDirPath,
                                                            pageImageResult.pageImage,
                                                            geoRef,
                                                            geoRefType,
                                                            messagelist,
                                                            preTransformImages,
                                                            false,
                                                        )
                                                    // A null checksum leaves the chart out of the TOC,
                                                    // the GeoJSON and the image configuration, though
                                                    // its messages are still reported below.
                                                    if (checksum != null) {
                                                        // When images were pre-transformed and the chart has
                                                        // more than two reference points, the metadata and
                                                        // GeoJSON use the transformed georeference and its
                                                        // boundary; with two points or fewer the original
                                                        // ones are kept even after pre-transforming.
                                                        val (adjGeoRef: AIPPageGeoReference, adjChartPlacementBoundary: GeoArea) =
                                                            if (preTransformImages && geoRef.refPoints.size > 2) {
                                                                val adjGeoRef = createPreTransformPageGeoReference(geoRef)
                                                                adjGeoRef to createGeoChartAreaBoundary(adjGeoRef)
                                                            } else {
                                                                geoRef to chartPlacementBoundary
                                                            }
                                                        geoJsonFeatures.addFeature(
                                                            adjChartPlacementBoundary,
                                                            adjGeoRef.info.permPageId,
                                                            geoChartAreaProperties(adjGeoRef)
                                                        )
                                                        // Exactly one image file (MpCoPilot: plus its .gref) is
                                                        // expected per chart. Any other count throws, which
                                                        // aborts and cleans up the whole export.
                                                        require(selectedImageFiles.size == if (geoRefType == GeoRefType.MpCoPilot) 2 else 1)
                                                        // The TOC path points at the first entry of
                                                        // selectedImageFiles; with MpCoPilot that map holds
                                                        // two files and only one of them is listed.
                                                        val relativePath =
                                                            "${chartsDirName}/${selectedImageFiles.keys.first().name}"
                                                        val chartMetadata = chartMetadata(
                                                            relativePath,
                                                            checksum,
                                                            adjGeoRef,
                                                            adjChartPlacementBoundary
                                                        )
                                                        chartMetadataList.add(chartMetadata)
                                                        // Each MpCoPilot chart is also registered as a
                                                        // GeoRaster source under the metadata name and file
                                                        // path, for image_configurations.json.
                                                        if (geoRefType == GeoRefType.MpCoPilot) {
                                                            mpCoPilotImageSourceConfigs.add(
                                                                MpCoPilotImageSourceConfig(
                                                                    chartMetadata.name,
                                                                    "GeoRaster",
                                                                    chartMetadata.filePath
                                                                )
                                                            )
                                                        }
                                                    }
                                                    // Added per chart, so messages appear in chart order
                                                    // while the export is still running.
                                                    progressHandler.addMessages(messagelist)
                                                }
                                            }
                                        }
                                    }
                                    // After a cancel none of the chart summary files are written;
                                    // the cancel branch further down cleans the container.
                                    if (!cancelled) {
                                        Path(
                                            chartsDirPath,
                                            "charts_toc.json"
                                        ).writeString(
                                            jsonFormat.encodeToString(
                                                ChartsToc.serializer(),
                                                ChartsToc(
                                                    tripKitChartsTocVersion.toString(),
                                                    chartMetadataList.toList()
                                                )
                                            )
                                        )
                                        geoJsonFeatures.write(
                                            Path(
                                                chartsDirPath,
                                                "covered_charts_area.geojson"
                                            )
                                        )

                                        // Only MpCoPilot output gets an image configuration file,
                                        // stamped with the trip-kit creation time.
                                        if (geoRefType == GeoRefType.MpCoPilot) {
                                            Path(
                                                chartsDirPath,
                                                "image_configurations.json"
                                            ).writeString(
                                                jsonFormat.encodeToString(
                                                    MpCoPilotImageConfig.serializer(),
                                                    MpCoPilotImageConfig(
                                                        tripKitCreationDateTime.toString(),
                                                        mpCoPilotImageSourceConfigs.toList()
                                                    )
                                                )
                                            )
                                        }
                                        log.debug {
                                            "\n" +
                                                "Number of available charts: $totalNumberOfCharts\n" +
                                                "Number of charts within scale range: $numberOfChartsWithinScaleRange\n" +
                                                "Number of selected charts within scale range and route boundary: $numberOfChartsToCreate."
                                        }
                                    }
                                }

                                val chartsCreationDuration = chartsCreationDurationMark.elapsedNow()

                                // toc.json is written last, after both phases, so a container
                                // holding it went through every phase without a cancel.
                                if (!cancelled) {
                                    Path(containerPath, "toc.json").writeString(
                                        jsonFormat.encodeToString(
                                            Toc.serializer(),
                                            Toc(
                                                tripKitTocVersion.toString(),
                                                name,
                                                tripKitConfig.abbreviation,
                                                description,
                                                tripKitCreationDateTime.toString(),
                                                currentEffectiveLocalDate.toString(),
                                                airacValidUntilIsoDate.toString()
                                            )
                                        )
                                    )

                                    // Declared var because the ZIP time is added below when a ZIP
                                    // is made.
                                    var tripKitCreationDuration = pagesCreationDuration + chartsCreationDuration
                                    // With noZIP the container stays on disk and the user is told
                                    // its path; no ZIP is made, and any older one was already
                                    // deleted at the start.
                                    if (tripKitConfig.noZIP) {
                                        progress.progress(
                                            0,
                                            "The selected charts and pages where exported in ${tripKitCreationDuration.formatted()} to<br>'$containerPath'."
                                        )
                                    } else {
                                        val zipCreationDurationMark = TimeSource.Monotonic.markNow()
                                        progress.progress(
                                            0,
                                            "Creating ZIP file ... (Please be patient.)"
                                        )
                                        // Zips the whole container into the file next to it; the
                                        // container itself stays unless externalization follows.
                                        zipDirectory(
                                            okio.FileSystem.SYSTEM,
                                            containerPath.toOkioPath(),
                                            zipFilePath.toOkioPath(),
                                            false
                                        )
                                        val zipCreationDuration = zipCreationDurationMark.elapsedNow()
                                        tripKitCreationDuration += zipCreationDuration
                                        // Externalization runs only when the service requires it
                                        // and the ZIP actually exists; the container is cleaned
                                        // first, with an extra false argument, and then the ZIP is
                                        // handed to the service.
                                        if (externalizerService.isExternalizationRequired && SystemFileSystem.exists(
                                                zipFilePath
                                            )
                                        ) {
                                            progress.progress(
                                                0,
                                                "Externalizing ZIP file ..."
                                            )
                                            cleanContainerPath(
                                                containerPath,
                                                tripKitConfig,
                                                pagesDirName,
                                                chartsDirName,
                                                false
                                            )
                                            externalizerService.externalize(zipFilePath, true)
                                            progress.progress(
                                                0,
                                                "The selected charts and pages where exported in ${tripKitCreationDuration.formatted()} to<br>'${zipFilePath.name}'<br>in 'Download' folder."
                                            )
                                        } else {
                                            progress.progress(
                                                0,
                                                "The selected charts and pages where exported in ${tripKitCreationDuration.formatted()} to<br>'$zipFilePath'."
                                            )
                                        }
                                    }
                                } else {
                                    // Cancel path: the partly written container and any ZIP are
                                    // removed, and a warning rather than an error is reported.
                                    cleanContainerPath(
                                        containerPath,
                                        tripKitConfig,
                                        pagesDirName,
                                        chartsDirName
                                    )
                                    if (SystemFileSystem.exists(zipFilePath)) {
                                        SystemFileSystem.delete(zipFilePath)
                                    }
                                    progressHandler.addMessage(
                                        AIPModelMessageType.WARNING,
                                        "Trip-Kit export",
                                        "The trip-kit export was cancelled."
                                    )
                                }
                            } else {
                                progressHandler.addMessage(
                                    AIPModelMessageType.ERROR,
                                    "Trip-Kit export",
                                    "The specified container is not inside the export directory."
                                )
                            }
                        } else {
                            progressHandler.addMessage(
                                AIPModelMessageType.ERROR,
                                "Trip-Kit export",
                                "No valid container name specified."
                            )
                        }
                    } else {
                        progressHandler.addMessage(
                            AIPModelMessageType.ERROR,
                            "Trip-Kit export",
                            "No export directory exists at<br><i>'$exportDirPath'</i>."
                        )
                    }
                } catch (ex: Throwable) {
                    try {
                        containerPath?.let { cleanContainerPath(it, tripKitConfig, pagesDirName, chartsDirName) }
                        zipFilePath?.let { if (SystemFileSystem.exists(it)) SystemFileSystem.delete(it) }
                    } catch (cleanupEx: Throwable) {
                        // A failing cleanup is logged and swallowed so that the original error is
                        // still reported to the user.
                        log.error(cleanupEx) { "Cleanup exception:" }
                    }
                    // The message names the container when it was set, otherwise the export
                    // directory, and appends the exception message after a line break when there
                    // is one.
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "Export of trip-kit to '<i>${containerPath ?: exportDirPath}</i>' failed.${ex.message?.let { "<br>$it" } ?: ""}"
                    )
                    log.error(ex) { "Exception:" }
                }
            } else {
                progressHandler.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "Currently selected AIP variant is not compatible with trip-kit configuration."
                )
            }
        } finally {
            // Runs after success, cancel, failed checks and caught failures alike; a terminal
            // event that is already set is not overwritten.
            if (progressHandler.terminalProgressEvent == null) {
                progressHandler.setProgress(
                    ProgressEventType.TERMINAL,
                    "Exporting ${tripKitConfig.name} file finished.",
                    Clock.System.now()
                )
            }
        }
    }
}
