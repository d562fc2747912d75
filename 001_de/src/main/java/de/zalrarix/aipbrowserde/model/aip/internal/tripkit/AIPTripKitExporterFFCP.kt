/*
 * Exports a trip-kit folder with byop, layers and navdata subfolders, a manifest.json and GeoJSON
 * area layers, then zips it and, when the externalizer requires it, hands the ZIP off.
 * exportTripKit times the run and calls doExportTripKit only when pages or charts are configured.
 * doExportTripKit validates the config and paths, exports pages as PDFs and in-range charts as
 * GeoPDF images, and writes the manifest. On cancellation or any throwable it deletes the
 * container and ZIP. cancelExport sets a volatile flag that the export loops poll between items,
 * and a finally block always ensures a terminal progress event.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.germanGeoBounds
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.model.aip.internal.sanitizeAsFilename
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoJsonFeatures
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.coveredAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createGeoChartAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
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
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem

/**
 * Specialises AIPTripKitExporter. The interaction model, progress handler and default export
 * directory go to the base class, and the externalizer is kept for the final hand-off of the ZIP
 * file.
 */
class AIPTripKitExporterFFCP(
    aipTripKitInteractionModel: AIPTripKitInteractionModel,
    progressHandler: TripKitExportProgressHandler,
    defaultExportDir: Path,
    private val externalizerService: ExternalizerService,
) : AIPTripKitExporter(aipTripKitInteractionModel, progressHandler, defaultExportDir) {

    companion object {
        private val log = logging()
    }

    /**
     * Serialized as the container's manifest.json. version is never set here, so with
     * explicitNulls off it does not appear in the output; a null abbreviation is left out the same
     * way.
     */
    @Serializable
    private data class FFCPManifest(
        val name: String,
        val abbreviation: String? = null,
        val version: String? = null,
        val expirationDate: String? = null,
        val effectiveDate: String? = null,
        val organizationName: String,
    )

    /**
     * Only used to encode the manifest. prettyPrint gives indented JSON and explicitNulls = false
     * drops null properties instead of writing them as null.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val jsonFormat: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * This name and nativeChartsDirName are only passed to cleanContainerPath; this class creates
     * no directory with either name itself.
     */
    private val nativePagesDirName = "pages"

    private val nativeChartsDirName = "charts"

    /**
     * Receives aerodrome page PDFs and chart images; the other names are the GeoJSON layer folder
     * and the non-aerodrome page folder.
     */
    private val byopDirName = "byop"

    private val layersDirName = "layers"

    private val navDataDirName = "navdata"

    @Volatile
    private var cancelled = false

    /**
     * The monotonic mark spans the whole call, so the logged time includes validation, export and
     * zipping, or only the short path when nothing is configured.
     */
    override suspend fun exportTripKit(tripKitConfig: TripKitConfig) {
        val currentTime = TimeSource.Monotonic.markNow()
        // Either section alone is enough to start an export; the pages and charts blocks each skip
        // themselves when their part is null.
        if (tripKitConfig.charts != null || tripKitConfig.pages != null) {
            doExportTripKit(tripKitConfig)
        } else {
            progressHandler.progress(0, "No charts or pages configuration specified.")
        }
        val executionTime = currentTime.elapsedNow()
        log.debug { "Trip-kit '${tripKitConfig.name}' created in $executionTime" }
    }

    /**
     * Only sets the flag. The loops notice it before their next item, so the item currently
     * exporting finishes first.
     */
    override fun cancelExport() {
        cancelled = true
    }

    /**
     * Produces a compact date followed by a colon-separated time, for example year, month and day
     * as eight digits, then 'T' and '00:00:00'. Every field is zero-padded, so the string always
     * has a fixed length.
     */
    private val ffcpFormatter =
        LocalDateTime.Format {
            date(LocalDate.Format {
                year(Padding.ZERO)
                monthNumber(Padding.ZERO)
                day(Padding.ZERO)
            })
            char('T')
            time(LocalTime.Format {
                hour(Padding.ZERO)
                char(':')
                minute(Padding.ZERO)
                char(':')
                second(Padding.ZERO)
            })
        }

    /**
     * Pins the date to midnight so the manifest dates always end in T00:00:00 and depend only on
     * the AIRAC date, not on the current clock.
     */
    private fun isoDateToFFCPDateTime(isoDate: LocalDate): String {
        // kotlinx-datetime LocalDate has an atTime() function.
        val localDateAndNow = isoDate.atTime(0, 0, 0, 0)
        return ffcpFormatter.format(localDateAndNow)
    }

    /**
     * The outer try/finally guarantees a terminal progress event even after early returns. The
     * inner try/catch removes partial output when anything throws.
     */
    private suspend fun doExportTripKit(tripKitConfig: TripKitConfig) {
        try {
            // Reset at the start of each run so a cancel from an earlier run does not abort this
            // one. A cancelExport call that arrives before this line is therefore lost.
            cancelled = false
            val model = aipTripKitInteractionModel
            // Checks ....
            if (tripKitConfig.aipVariant != model.aipVariant) {
                progressHandler.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "Currently selected AIP variant is not compatible with trip-kit configuration."
                )
                return
            }
            val exportDirPath = getExportDirPath(tripKitConfig.exportDir)
            // These stay null until assigned, so the catch block cleans only the paths that were
            // actually computed before the failure.
            var containerPath: Path? = null
            var zipFilePath: Path? = null
            try {
                if (!SystemFileSystem.exists(exportDirPath)) {
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "No export directory exists at<br><i>'$exportDirPath'</i>."
                    )
                    return
                }
                // The trip-kit name becomes the folder and ZIP name. A name that sanitizes to
                // blank text is rejected before any path is built from it.
                val containerName = tripKitConfig.name.sanitizeAsFilename()
                if (containerName.isBlank()) {
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "No valid container name specified."
                    )
                    return
                }
                containerPath = Path(exportDirPath, containerName)
                // Compares the okio forms of both paths and rejects a container name whose joined
                // path does not lie below the export directory.
                if (!containerPath.toOkioPath().startsWith(exportDirPath.toOkioPath())) {
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "The specified container is not inside the export directory."
                    )
                    return
                }
                // Clears the container before anything is written, so files from a previous export
                // with the same name do not end up in this trip-kit.
                cleanContainerPath(containerPath, tripKitConfig, nativePagesDirName, nativeChartsDirName, asGaramin = false)
                // Any old ZIP of the same name is removed up front, so a later failure cannot
                // leave a stale archive that looks current.
                zipFilePath = Path(exportDirPath, "$containerName.zip")
                if (SystemFileSystem.exists(zipFilePath)) {
                    SystemFileSystem.delete(zipFilePath)
                }
                val byopDirPath = Path(containerPath, byopDirName)
                SystemFileSystem.createDirectories(byopDirPath)
                val layersPath = Path(containerPath, layersDirName)
                SystemFileSystem.createDirectories(layersPath)
                val navDataDirPath = Path(containerPath, navDataDirName)
                SystemFileSystem.createDirectories(navDataDirPath)

                // One AIRAC cycle. The manifest expiration is the effective date plus 28 days, so
                // a cycle starting on day 5 of a 31-day month expires on day 2 of the next month.
                val airacCycleDuration = DatePeriod(days = 28)
                // Parses the model's ISO date string. A malformed value throws here and is
                // reported through the catch block.
                val effectiveDate = LocalDate.parse(model.currentEffectiveIsoDate)
                val expirationDate = effectiveDate.plus(airacCycleDuration)
                val pages = tripKitConfig.pages
                // Pages are exported only if the selection names a covered area or references.
                // Otherwise the warning below is issued and the pages block is skipped.
                val exportPages = pages != null &&
                        (pages.coveredArea != null || pages.references != null)
                if (pages != null &&
                    pages.coveredArea == null &&
                    pages.references == null
                ) {
                    progressHandler.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "An empty 'pages' selection is invalid for this type of trip-kit." +
                                " No pages will be exported."
                    )
                }
                // Only a warning: the option has no effect because every reference is exported to
                // its own PDF below.
                if (pages != null && pages.asSingleFile == true) {
                    progressHandler.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "Option 'pages.asSingleFile' is invalid for this type of trip-kit and will be ignored."
                    )

                }
                val charts = tripKitConfig.charts
                // Only a warning. Charts are still exported, always as GeoPDF, whatever format was
                // requested.
                if (charts?.imageFormat != null && charts.imageFormat != GeoRefType.GeoPdf.imageFormat) {
                    progressHandler.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "Option 'charts.imageFormat' is invalid for this type of trip-kit." +
                                " Only 'pdf' is supported."
                    )

                }
                // The pages and charts phases are timed separately and their sum is reported; the
                // ZIP time is added later.
                val pagesMark = TimeSource.Monotonic.markNow()
                if (exportPages && !cancelled) {
                    // Cannot fail here, because exportPages is true only when pages is non-null;
                    // the call just lets the compiler treat pages as non-null.
                    requireNotNull(pages)
                    val pagesBoundary: GeoArea =
                        if (pages.coveredArea.isNullOrEmpty()) {
                            coveredAreaBoundary(listOf(germanGeoBounds), exportDirPath)
                        } else {
                            coveredAreaBoundary(pages.coveredArea, exportDirPath)
                        }
                    val allReferences = getAllReferences(tripKitConfig)
                    var counter = 0
                    val pagesAreaFeatures = GeoJsonFeatures()
                    pagesAreaFeatures.addFeature(
                        geoArea = pagesBoundary,
                        fileNameBase = "GeoPagesAreaBoundary",
                        properties = mapOf("name" to "GeoPagesAreaBoundary")
                    )
                    // The first pass only collects aerodrome positions for the layer file. It
                    // ignores the cancel flag, and an aerodrome whose ICAO code has no known
                    // location gets no point.
                    for (ref in allReferences) {
                        if (model.isAerodromeFolderReference(ref)) {
                            val icaoExtracts = model.getAerodromeICAOExtracts(ref)
                            val aerodromeLocation = model.getAerodromeLocations()[icaoExtracts.icaoCode]
                            if (aerodromeLocation != null) {
                                pagesAreaFeatures.addFeature(
                                    longitude = aerodromeLocation.longitude,
                                    latitude = aerodromeLocation.latitude,
                                    fileNameBase = icaoExtracts.icaoCode,
                                    properties = icaoExtracts.aerodromeProperties()
                                )
                            }
                        }
                    }
                    // The second pass does the actual export. counter++ passes the value before
                    // incrementing, so offsets run 0, 1, 2 across both kinds of reference.
                    for (ref in allReferences) {
                        if (cancelled) break
                        if (model.isAerodromeFolderReference(ref)) {
                            val icaoExtracts = model.getAerodromeICAOExtracts(ref)
                            val ffcpCategory = "Airport"
                            // Aerodrome PDFs are named from the ICAO code, the fixed category
                            // Airport and the aerodrome name, separated by underscores, and go
                            // into byop. Every other reference goes into navdata under its
                            // sanitized title.
                            val ffcpBaseName = "${icaoExtracts.icaoCode}_${ffcpCategory}_${icaoExtracts.aerodromeName}"
                            model.exportPagesAsPDF(
                                baseName = ffcpBaseName,
                                exportDirPath = byopDirPath.toString(),
                                references = listOf(ref),
                                counterOffset = counter++,
                                progressHandler = progressHandler as CountingProgress
                            )
                            // The warning is issued after a successful export, so the user learns
                            // that the ICAO code in the file name was generated.
                            if (icaoExtracts.isArtificial) {
                                progressHandler.addMessage(
                                    AIPModelMessageType.WARNING,
                                    "Trip-Kit export",
                                    "Artificial ICAO code '${icaoExtracts.icaoCode}' generated for aerodrome '${icaoExtracts.aerodromeName}'."
                                )
                            }
                        } else {
                            val baseName: String = ref.title(model.language).sanitizeAsFilename()
                            model.exportPagesAsPDF(
                                baseName = baseName,
                                exportDirPath = navDataDirPath.toString(),
                                references = listOf(ref),
                                counterOffset = counter++,
                                progressHandler = progressHandler as CountingProgress
                            )
                        }
                    }
                    // Written even if the loop ended early on cancel; the cancel cleanup further
                    // down then removes the whole container anyway.
                    pagesAreaFeatures.write(Path(layersPath, "Covered Pages Area.geojson"))
                }
                val pagesCreationTime = pagesMark.elapsedNow()
                val chartsMark = TimeSource.Monotonic.markNow()
                if (charts != null && !cancelled) {
                    val geoRefType = GeoRefType.GeoPdf
                    val chartsBoundary: GeoArea =
                        if (charts.coveredArea.isNullOrEmpty()) {
                            coveredAreaBoundary(listOf(germanGeoBounds), exportDirPath)
                        } else {
                            coveredAreaBoundary(charts.coveredArea, exportDirPath)
                        }
                    // The model supplies the geo-referenced pages for the boundary. Each one is
                    // filtered again below by scale and by an exact intersection test.
                    val allGeoReferences: List<AIPPageGeoReference> = model.pageGeoReferences(chartsBoundary)

                    val totalChartsCounter = allGeoReferences.size
                    var scaleChartsCounter = 0
                    var selectedChartsCounter = 0
                    val chartsAreaFeatures = GeoJsonFeatures()
                    chartsAreaFeatures.addFeature(
                        geoArea = chartsBoundary,
                        fileNameBase = "GeoChartsAreaBoundary",
                        properties = mapOf("name" to "GeoChartsAreaBoundary")
                    )
                    for (geoRef in allGeoReferences) {
                        if (cancelled) break
                        val geoRefInfo = geoRef.info
                        // Both scale limits are inclusive. A chart whose inverse scale equals
                        // minInvScale or maxInvScale is kept.
                        if (charts.minInvScale <= geoRefInfo.invScale &&
                            geoRefInfo.invScale <= charts.maxInvScale
                        ) {
                            val chartNumber = ++scaleChartsCounter
                            val overlapsWithCoveredArea: Boolean
                            val geoChartAreaBoundary: GeoArea
                            geoChartAreaBoundary = createGeoChartAreaBoundary(geoRef)
                            overlapsWithCoveredArea = chartsBoundary.intersects(geoChartAreaBoundary)
                            // Only charts whose own area boundary intersects the covered area are
                            // exported and counted. The progress count is this selected-chart
                            // count, not the number of charts looked at.
                            if (overlapsWithCoveredArea) {
                                selectedChartsCounter++
                                progressHandler.progress(
                                    progressCount = selectedChartsCounter,
                                    progressDescription = "Exporting chart for '${geoRef.name}'"
                                )
                                val pageImageResult =
                                    model.pageImage(pagePermId = geoRefInfo.permPageId)
                                val pageImage = pageImageResult.pageImage
                                val pageGeoReferenceIsConsistent = pageImageResult.pageGeoReferenceIsConsistent
                                // A missing image or an inconsistent geo reference skips the chart
                                // silently. It is not added to the layer and no message is issued.
                                if (pageImage != null && pageGeoReferenceIsConsistent) {
                                    val ffcpCategory = "Visual"
                                    val icaoExtracts = model.getAerodromeICAOExtracts(geoRefInfo.permPageId)
                                    // Remove the ICAO code from the chart name for the BYOP base name.
                                    val baseName =
                                        geoRef.name.sanitizeAsFilename()
                                            .replace(icaoExtracts.icaoCode, "")
                                            .trim()
                                    val ffcpBaseName = "${icaoExtracts.icaoCode}_${ffcpCategory}_$baseName"
                                    // The export call appends its messages to this list, and they
                                    // are forwarded to the progress handler right after the call
                                    // whatever the result.
                                    val messagelist = mutableListOf<String>()
                                    val exportResult =
                                        model.exportCroppedGeoreferencedPageImage(
                                            baseName = ffcpBaseName,
                                            folderName = icaoExtracts.icaoCode,
                                            exportDirPath = byopDirPath,
                                            img = pageImage,
                                            georef = geoRef,
                                            geoRefType = geoRefType,
                                            messagelist = messagelist,
                                            asIcc = false,
                                            saveJpegFile = false
                                        )
                                    progressHandler.addMessages(messagelist)
                                    // A chart gets an area feature, keyed by its permanent page
                                    // id, only when the export result's first value is non-null.
                                    if (exportResult.first != null) {
                                        chartsAreaFeatures.addFeature(
                                            geoArea = geoChartAreaBoundary,
                                            fileNameBase = geoRefInfo.permPageId,
                                            properties = geoRef.geoChartAreaProperties()
                                        )
                                    }

                                }
                            }    // Don't export the image if it lies outside the route covered area boundary
                            else
                                log.debug { "${geoRef.name} not within covered area boundary." }
                        }    // Don't export the image if it's scale is out of scale range
                        else
                            log.debug { "${geoRef.name} not within scale range." }
                    }
                    // The charts layer and the statistics log are skipped on cancel, because the
                    // container is about to be deleted.
                    if (!cancelled) {
                        chartsAreaFeatures.write(Path(layersPath, "Covered Charts Area.geojson"))
                        log.debug {
                            "\nNumber of available charts: $totalChartsCounter" +
                                    "\nNumber of charts within scale range: $scaleChartsCounter" +
                                    "\nNumber of selected charts within scale range and route boundary: $selectedChartsCounter."
                        }
                    }
                }
                val chartsCreationTime = chartsMark.elapsedNow()
                // Cancellation removes the container and any ZIP and returns before the manifest
                // is written, so a cancelled run leaves no trip-kit behind.
                if (cancelled) {
                    cleanContainerPath(containerPath, tripKitConfig, nativePagesDirName, nativeChartsDirName, asGaramin = false)
                    if (SystemFileSystem.exists(zipFilePath)) {
                        SystemFileSystem.delete(zipFilePath)
                    }
                    progressHandler.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "The trip-kit export was cancelled."
                    )
                    return
                }

                // The manifest is written last, after all pages and charts. It is therefore
                // present only in a container that was not cancelled.
                val manifestPath = Path(containerPath, "manifest.json")
                // Save the JSON file to the tripKit folder
                val manifest = FFCPManifest(
                    name = tripKitConfig.name,
                    abbreviation = tripKitConfig.abbreviation,
                    expirationDate = isoDateToFFCPDateTime(expirationDate),
                    effectiveDate = isoDateToFFCPDateTime(effectiveDate),
                    organizationName = "AIP Browser DE",
                )
                manifestPath.writeString(
                    jsonFormat.encodeToString(manifest)
                )

                // var because the ZIP time is added to it in the branch below; with noZIP only the
                // pages and charts time is reported.
                var tripKitCreationTime = pagesCreationTime + chartsCreationTime

                // With noZIP the unzipped container is the result and is left in place.
                if (tripKitConfig.noZIP) {
                    progressHandler.progress(
                        progressCount = 0,
                        progressDescription =
                            "The selected charts and pages where exported in ${tripKitCreationTime.formatted()} to<br>" +
                                    "'${containerPath.toString()}'."
                    )
                } else {
                    val zipDirMark = TimeSource.Monotonic.markNow()
                    progressHandler.progress(
                        progressCount = 0,
                        progressDescription = "Creating ZIP file ... (Please be patient.)")
                    // The whole container, subfolders included, is packed into the ZIP next to it
                    // in the export directory.
                    zipDirectory(
                        FileSystem.SYSTEM,
                        containerPath.toOkioPath(),
                        zipFilePath.toOkioPath(),
                        recursive = true
                    )
                    val zipCreationTime = zipDirMark.elapsedNow()
                    tripKitCreationTime += zipCreationTime

                    // Externalization runs only if the ZIP file exists. If it is missing, the code
                    // falls through to the normal message that points at the ZIP path.
                    if (externalizerService.isExternalizationRequired()) {
                        if (SystemFileSystem.exists(zipFilePath)) {
                            progressHandler.progress(
                                progressCount = 0,
                                progressDescription = "Externalizing ZIP file ..."
                            )
                            // First delete container.
                            cleanContainerPath(containerPath, tripKitConfig, nativePagesDirName, nativeChartsDirName, asGaramin = false)
                            // The container is deleted before this call, so after externalization
                            // only the ZIP remains and the report names just the file.
                            externalizerService.externalize(zipFilePath, true)
                            progressHandler.progress(
                                progressCount = 0,
                                progressDescription =
                                    "The selected charts and pages where exported in ${tripKitCreationTime.formatted()} to<br>" +
                                            "'${zipFilePath.name}'<br>in 'Download' folder."
                            )
                            return
                        }
                    }
                    progressHandler.progress(
                        progressCount = 0,
                        progressDescription =
                            "The selected charts and pages where exported in ${tripKitCreationTime.formatted()} to<br>" +
                                    "'${zipFilePath.toString()}'."
                    )
                }

            } catch (tt: Throwable) {
                // Cleanup runs before the cancellation check, so a coroutine cancellation also
                // removes partial output before it propagates.
                containerPath?.let {
                    cleanContainerPath(it, tripKitConfig, nativePagesDirName, nativeChartsDirName, asGaramin = false)
                }
                zipFilePath?.let {
                    if (SystemFileSystem.exists(it)) {
                        SystemFileSystem.delete(it)
                    }
                }
                // A coroutine CancellationException is rethrown after cleanup instead of being
                // reported, which keeps structured cancellation working; any other throwable
                // becomes an error message.
                if (tt is CancellationException) throw tt
                progressHandler.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "Export of trip-kit to '<i>${containerPath ?: exportDirPath}</i>' failed." +
                            (tt.message?.let { "<br>${it}" } ?: "")
                )
                log.error(tt) { "Exception:" }
            }
        } finally {
            // A terminal event set earlier, for example by the handler itself, is left alone.
            // Otherwise every exit path, including the early returns, ends with exactly one
            // terminal event.
            if (progressHandler.terminalProgressEvent == null) {
                progressHandler.setProgress(
                    progressEventType = ProgressEventType.TERMINAL,
                    progressDescription = "Exporting ${tripKitConfig.name} file finished.",
                    currentTime = Clock.System.now()
                )
            }
        }
    }

}
