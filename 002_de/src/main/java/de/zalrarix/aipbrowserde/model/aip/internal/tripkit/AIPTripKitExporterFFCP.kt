/*
 * Builds an aviation trip-kit folder, and optionally a ZIP of it, from the AIP interaction model
 * and a TripKitConfig. The container folder holds three subfolders: page PDFs go to byop or
 * navdata, georeferenced GeoPdf charts go to byop, and GeoJSON area layers go to layers, with a
 * manifest.json at the container root. exportTripKit times the run and hands the work to
 * doExportTripKit, which checks the configuration and paths, exports pages, then charts, then
 * writes the manifest and zips. cancelExport sets a volatile flag that the export loops read
 * between items. On cancellation or any Throwable, the container is passed to cleanContainerPath
 * and the ZIP is deleted, and a terminal progress event is always guaranteed at the end.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.germanGeoBounds
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.model.aip.internal.sanitizeAsFilename
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoJsonFeatures
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.coveredAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createGeoChartAreaBoundary
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.files.okio.startsWith
import de.zalrarix.core.files.okio.zipDirectory
import de.zalrarix.core.logging.logging
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.progress.ProgressReporter
import kotlin.concurrent.Volatile
import kotlin.time.TimeSource
import kotlin.time.measureTime
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.format.char
import kotlinx.datetime.plus
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Exporter for this trip-kit layout. The interaction model, progress handler and default export
 * directory go to the AIPTripKitExporter superclass, and externalizerService is used only after
 * the ZIP has been built.
 */
class AIPTripKitExporterFFCP(
    aipTripKitInteractionModel: AIPTripKitInteractionModel,
    progressHandler: TripKitExportProgressHandler,
    defaultExportDir: Path,
    private val externalizerService: ExternalizerService,
) : AIPTripKitExporter(aipTripKitInteractionModel, progressHandler, defaultExportDir) {
    
    companion object {
        /**
         * Used for debug timing and statistics lines, and for logging the Throwable when an export
         * fails.
         */
        private val log = logging()
    }

    /**
     * Serialized into manifest.json. With explicitNulls = false in jsonFormat, null properties
     * such as version (always passed as null here) are left out of the output instead of being
     * written as null.
     */
    @Serializable
    private data class FFCPManifest(
        val name: String,
        val abbreviation: String? = null,
        val version: String? = null,
        val expirationDate: String? = null,
        val effectiveDate: String? = null,
        val organizationName: String
    )
    
    /**
     * Only prettyPrint and explicitNulls affect the manifest encoding done here; ignoreUnknownKeys
     * and coerceInputValues apply only when decoding.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }
    
    /**
     * This and nativeChartsDirName are not created by this class; they are only passed to
     * cleanContainerPath along with the container.
     */
    private val nativePagesDirName = "pages"
    private val nativeChartsDirName = "charts"

    /**
     * The three subfolder names below are created inside the container on every export that gets
     * past validation.
     */
    private val byopDirName = "byop"
    private val layersDirName = "layers"
    private val navDataDirName = "navdata"

    @Volatile
    private var cancelled = false

    /**
     * The elapsed time is logged even when nothing is exported. A config with neither charts nor
     * pages only reports a progress message and creates no files.
     */
    override fun exportTripKit(tripKitConfig: TripKitConfig) {
        val mark = TimeSource.Monotonic.markNow()

        if(tripKitConfig.charts == null && tripKitConfig.pages == null) {
            progressHandler.progress(0, "No charts or pages configuration specified.")
        } else {
            doExportTripKit(tripKitConfig, progressHandler)
        }
        
        val executionTime = mark.elapsedNow()
        log.debug { "Trip-kit '${tripKitConfig.name}' created in $executionTime" }
    }

    /**
     * Only sets the flag. A page or chart export already in progress runs to completion, and the
     * flag is honoured at the next per-item or per-stage check.
     */
    override fun cancelExport() {
        cancelled = true
    }

    // Formats the date at midnight in the FFCP date-time format.
    private fun isoDateToFFCPDateTime(isoDate: LocalDate): String =
        ffcpFormatter.format(isoDate.atTime(hour = 0, minute = 0, second = 0, nanosecond = 0))
    /**
     * The output is a compact date with no separators, then 'T', then hh:mm:ss, giving the shape
     * yyyyMMddT00:00:00 for the midnight times produced above. This property is declared after
     * isoDateToFFCPDateTime, which is fine: the function reads it only when called during an
     * export, after construction has finished.
     */
    private val ffcpFormatter = LocalDateTime.Format {
        date(LocalDate.Format {
            year(); monthNumber(); day()
        })
        char('T')
        time(LocalTime.Format {
            hour(); char(':')
            minute(); char(':')
            second()
        })
    }

    /**
     * progress is the CountingProgress used for counted item updates, while progressHandler
     * receives messages. exportTripKit passes progressHandler for both, so they are the same
     * object. Early returns leave no files behind because they all happen before the container is
     * touched.
     */
    private fun doExportTripKit(tripKitConfig: TripKitConfig, progress: CountingProgress) {
        // The outer try exists for its finally block, which posts a terminal progress event if
        // none was set. This holds on every exit path, including the early returns for validation
        // errors.
        try {
            // Resets the flag so that a cancel from a previous export does not abort this one
            // immediately.
            cancelled = false
            val model = aipTripKitInteractionModel
            // A config made for another AIP variant is rejected before any directory is inspected.
            if(tripKitConfig.aipVariant != model.aipVariant) {
                progressHandler.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "Currently selected AIP variant is not compatible with trip-kit configuration."
                )
                return
            }

            // Get export directory from configuration or default.
            val exportDirPath = getExportDirPath(tripKitConfig.exportDir)
            // These stay null until their paths are known. The catch block can then clean up or
            // delete only what this run had actually determined.
            var containerPath: Path? = null
            var zipFilePath: Path? = null
            try {
                // The export directory itself is never created here; a missing directory is
                // reported as an error.
                if (!SystemFileSystem.exists(exportDirPath)) {
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "No export directory exists at<br><i>'$exportDirPath'</i>."
                    )
                    return
                }
                // A name that is blank after sanitizeAsFilename becomes null and is rejected, so
                // an empty folder name never resolves to the export directory itself.
                val containerName = tripKitConfig.name.sanitizeAsFilename().ifBlank { null }
                if (containerName == null) {
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "No valid container name specified."
                    )
                    return
                }
                // containerPath is recorded before the containment check, so any later exception
                // cleans this exact folder.
                val container = Path(exportDirPath, containerName).also { containerPath = it }
                // Rejects a container whose path does not start with the export directory path, so
                // the later cleanup and writes cannot act on folders outside it.
                if (!container.toOkioPath().startsWith(exportDirPath.toOkioPath())) {
                    progressHandler.addMessage(
                        AIPModelMessageType.ERROR,
                        "Trip-Kit export",
                        "The specified container is not inside the export directory."
                    )
                    return
                }
                // cleanContainerPath runs on the container before anything is written. The same
                // call recurs on cancel, on failure, and before externalizing.
                cleanContainerPath(container, tripKitConfig, nativePagesDirName, nativeChartsDirName, false)

                // Any existing ZIP of the same name is removed first, so a leftover archive from
                // an earlier run cannot be mistaken for this run's result.
                val zip = Path(exportDirPath, containerName + ".zip").also { zipFilePath = it }
                if (SystemFileSystem.exists(zip)) SystemFileSystem.delete(zip)

                // createDirectories also creates the container itself, because it is the parent of
                // each subfolder.
                val byopDirPath = Path(container, byopDirName).also { SystemFileSystem.createDirectories(it) }
                val layersPath = Path(container, layersDirName).also { SystemFileSystem.createDirectories(it) }
                val navDataDirPath = Path(container, navDataDirName).also { SystemFileSystem.createDirectories(it) }

                // The validity window is one 28-day cycle from the model's effective date. For
                // example, a kit effective on the 3rd of a 31-day month expires on the 31st.
                val airacCycleDuration = DatePeriod(days = 28)
                val effectiveDate = LocalDate.parse(model.currentEffectiveIsoDate)
                val expirationDate = effectiveDate.plus(airacCycleDuration)

                // Pages are exported only if the pages section names at least one of coveredArea
                // or references. A pages section with both null triggers the warning below
                // instead.
                val exportPages = tripKitConfig.pages != null && (tripKitConfig.pages.coveredArea != null || tripKitConfig.pages.references != null)
                // These are ignored for FFCP trip-kits.
                if (tripKitConfig.pages != null) {
                    if (tripKitConfig.pages.coveredArea == null && tripKitConfig.pages.references == null)
                        progressHandler.addMessage(
                            AIPModelMessageType.WARNING, "Trip-Kit export",
                            "An empty 'pages' selection is invalid for this type of trip-kit. No pages will be exported."
                        )
                    // All pages are always written as separate PDFs per reference, so a true value
                    // here only produces a warning.
                    if (tripKitConfig.pages.asSingleFile == true)
                        progressHandler.addMessage(
                            AIPModelMessageType.WARNING, "Trip-Kit export",
                            "Option 'pages.asSingleFile' is invalid for this type of trip-kit and will be ignored."
                        )
                }
                // Charts are always produced as GeoPdf (see geoRefType below), so any other
                // configured format is warned about and ignored.
                if (tripKitConfig.charts?.imageFormat != null && tripKitConfig.charts.imageFormat != GeoRefType.GeoPdf.imageFormat) {
                    progressHandler.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "Option 'charts.imageFormat' is invalid for this type of trip-kit. Only 'pdf' is supported."
                    )
                }

                // Create page PDF files in byop and navdata dirs.
                val pagesCreationTime = TimeSource.Monotonic.measureTime {
                    // The cancel flag is read once here; a cancel during this stage is caught by
                    // the per-reference check below.
                    if (exportPages && !cancelled) {
                        // exportPages already implies that pages is non-null; this statement lets
                        // the compiler treat it as non-null below.
                        requireNotNull(tripKitConfig.pages)

                        // Polygon defining geographical area at which trip-kit is targeted at.
                        val coveredAreaBoundary =
                            if (!tripKitConfig.pages.coveredArea.isNullOrEmpty())
                                // isNullOrEmpty means that both a missing and an empty coveredArea
                                // list fall back to the German bounds.
                                coveredAreaBoundary(tripKitConfig.pages.coveredArea!!, exportDirPath)
                            else
                                coveredAreaBoundary(listOf(germanGeoBounds), exportDirPath)

                        // All available references.
                        val allReferences = getAllReferences(tripKitConfig)
                        // A single counter shared by both branches, so page exports are numbered
                        // consecutively whether they go to byop or navdata.
                        var counter = 0

                        // Add all aerodrome reference locations to layer.
                        val pagesAreaFeatures = GeoJsonFeatures().apply {
                            addFeature(coveredAreaBoundary, "GeoPagesAreaBoundary", mapOf("name" to "GeoPagesAreaBoundary"))
                            allReferences.forEach { ref ->
                                if (model.isAerodromeFolderReference(ref)) {
                                    val icaoExtracts = model.getAerodromeICAOExtracts(ref)
                                    val aerodromeLocation = model.aerodromeLocations[icaoExtracts.icaoCode]
                                    if (aerodromeLocation != null) {
                                        addFeature(
                                            longitude = aerodromeLocation.longitude,
                                            latitude = aerodromeLocation.latitude,
                                            id = icaoExtracts.icaoCode,
                                            properties = aerodromeProperties(icaoExtracts)
                                        )
                                    }
                                }
                            }
                        }

                        // Aerodrome folder references go to byop under an ICAO-based name, and all
                        // other references go to navdata under their title.
                        allReferences.forEach { ref ->
                            if (!cancelled) {
                                if (model.isAerodromeFolderReference(ref)) {
                                    val icaoExtracts = model.getAerodromeICAOExtracts(ref)
                                    val filePath = byopDirPath.toString()
                                    val tripKitCategory = "Airport"
                                    // Produces names of the form CODE_Airport_Name, for example
                                    // XXXX_Airport_Some Field for code XXXX and aerodrome name
                                    // Some Field.
                                    val ffcpFilename = "${icaoExtracts.icaoCode}_${tripKitCategory}_${icaoExtracts.aerodromeName}"
                                    model.exportPagesAsPDF(ffcpFilename, filePath, listOf(ref), counter++, progress)
                                    // The warning is added after the export, so an aerodrome with
                                    // a generated code is still exported and only flagged.
                                    if (icaoExtracts.isArtificial) {
                                        progressHandler.addMessage(
                                            AIPModelMessageType.WARNING, "Trip-Kit export",
                                            "Artificial ICAO code '${icaoExtracts.icaoCode}' generated for aerodrome '${icaoExtracts.aerodromeName}'."
                                        )
                                    }
                                } else {
                                    val filePath = navDataDirPath.toString()
                                    // The title is taken in the model's current language and
                                    // passed through sanitizeAsFilename before being used as the
                                    // PDF name.
                                    val pageFilename = ref.title(model.language).sanitizeAsFilename()
                                    model.exportPagesAsPDF(pageFilename, filePath, listOf(ref), counter++, progress)
                                }
                            }
                        }
                        // Written after the loop even if a cancel interrupted it; the cancel
                        // branch at the end then runs cleanContainerPath on the container.
                        pagesAreaFeatures.write(Path(layersPath, "Covered Pages Area.geojson"))
                    }
                }

                // Create georeferenced chart PDF files in byop dir.
                val chartsCreationTime = TimeSource.Monotonic.measureTime {
                    if (tripKitConfig.charts != null && !cancelled) {
                        // Fixed for this layout, regardless of the configured imageFormat.
                        val geoRefType = GeoRefType.GeoPdf

                        // Polygon defining geographical area at which trip-kit is targeted at.
                        val coveredAreaBoundary =
                            if(!tripKitConfig.charts.coveredArea.isNullOrEmpty())
                                // The chart area falls back to the German bounds in the same way
                                // as the page area does.
                                coveredAreaBoundary(tripKitConfig.charts.coveredArea!!, exportDirPath)
                            else
                                coveredAreaBoundary(listOf(germanGeoBounds), exportDirPath)

                        // All available georeferenced location references.
                        val allGeoReferences = model.pageGeoReferences(coveredAreaBoundary)
                        // Counts every georeference returned for the boundary, before any scale or
                        // area filtering; it is used only in the debug summary.
                        var totalChartsCounter = allGeoReferences.count()
                        var scaleChartsCounter = 0
                        var selectedChartsCounter = 0

                        // Create a layer file with geoJson polygons by which to organize charts when importing in target application.
                        val chartsAreaFeatures = GeoJsonFeatures().apply {
                            addFeature(coveredAreaBoundary, "GeoChartsAreaBoundary", mapOf("name" to "GeoChartsAreaBoundary"))
                        }

                        // Create georeferenced GeoPdf chart files according to configuration.
                        allGeoReferences.forEach { geoRef ->
                            if(!cancelled) {
                                val geoRefInfo = geoRef.info

                                // Scale selection.
                                when {
                                    // Keeps charts whose inverse scale lies in the inclusive range
                                    // from minInvScale to maxInvScale. With min 50000 and max
                                    // 500000, a 1:25000 chart is skipped by this branch and a
                                    // 1:500000 chart is kept. The return@forEach only moves on to
                                    // the next georeference.
                                    geoRefInfo.invScale < tripKitConfig.charts.minInvScale -> {
                                        log.debug { "${geoRef.name} not within scale range." }
                                        return@forEach
                                    }
                                    tripKitConfig.charts.maxInvScale < geoRefInfo.invScale -> {
                                        log.debug { "${geoRef.name} not within scale range." }
                                        return@forEach
                                    }
                                }
                                // Counts charts that passed the scale filter, whether or not they
                                // later pass the area test.
                                scaleChartsCounter++
                                val isWithinScaleRange = scaleChartsCounter
                                
                                // Polygon covered by the chart.
                                val geoChartAreaBoundary = createGeoChartAreaBoundary(geoRef)

                                // If the route boundary is given, the geoJson polygon has to either intersect with it
                                // or, which is not checked for, be completely within the covered area.
                                when {
                                    coveredAreaBoundary.intersects(geoChartAreaBoundary) -> {
                                        // The number of charts selected so far is used as the
                                        // progress count, so progress advances only for charts
                                        // that pass both filters.
                                        selectedChartsCounter++
                                        progress.progress(selectedChartsCounter, "Exporting chart for '${geoRef.name}'")

                                        // Get page image model object; only used if its georeference is consistent.
                                        val pageImageResult = model.pageImage(geoRefInfo.permPageId)
                                        // A page image whose georeference is inconsistent is
                                        // treated as missing, so no GeoPdf is created and no layer
                                        // feature is added for it.
                                        val pageImage = pageImageResult.pageImage?.takeIf { pageImageResult.pageGeoReferenceIsConsistent }

                                        // Create GeoPdf file with cropped margins.
                                        val pair = pageImage?.let { image ->
                                            val tripKitCategory = "Visual"
                                            // Every occurrence of the ICAO code is removed from
                                            // the sanitized chart name, and the result is trimmed.
                                            // For example, 'ABCD Approach' with code ABCD becomes
                                            // 'Approach', giving the name ABCD_Visual_Approach.
                                            val icaoExtracts = model.getAerodromeICAOExtracts(geoRefInfo.permPageId)
                                            val filenameBase = "${geoRef.name.sanitizeAsFilename()}".replace(icaoExtracts.icaoCode, "").trim()
                                            val ffcpFilename = "${icaoExtracts.icaoCode}_${tripKitCategory}_$filenameBase"
                                            val messages = mutableListOf<AIPModelMessage>()
                                            // Messages from the cropping export are collected into
                                            // a local list, then forwarded to the progress handler
                                            // together once the call returns.
                                            model.exportCroppedGeoreferencedPageImage(
                                                baseName = ffcpFilename,
                                                icaoCode = icaoExtracts.icaoCode,
                                                exportDir = byopDirPath,
                                                pageImageBytes = image,
                                                geoRef = geoRef,
                                                geoRefType = geoRefType,
                                                messagelist = messages,
                                                preTransformImages = false,
                                                verbose = false
                                            ).also {
                                                progressHandler.addMessages(messages)
                                            }
                                        }

                                        // Add chart location to geoJson layer file.
                                        if (pair?.first != null) {
                                            // The chart outline is added to the layer only when
                                            // the first component of the export result is
                                            // non-null, so charts that yielded no file there are
                                            // not listed.
                                            chartsAreaFeatures.addFeature(geoChartAreaBoundary, geoRefInfo.permPageId, geoChartAreaProperties(geoRef))
                                        }
                                    }
                                    else -> {
                                        log.debug { "${geoRef.name} not within covered area boundary." }
                                    }
                                }
                            }
                        }
                        // After a cancel, neither the charts layer nor the statistics are written.
                        if (!cancelled) {
                            // Write layer file.
                            chartsAreaFeatures.write(Path(layersPath, "Covered Charts Area.geojson"))

                            log.debug {
                                "\nNumber of available charts: $totalChartsCounter" +
                                        "\nNumber of charts within scale range: $scaleChartsCounter" +
                                        "\nNumber of selected charts within scale range and route boundary: $selectedChartsCounter."
                            }
                        }
                    }
                }

                // Stages that were skipped by cancellation still end up here; the manifest and ZIP
                // are produced only if no cancel occurred.
                if (!cancelled) {
                    // Create manifest content
                    val manifest = FFCPManifest(
                        name = tripKitConfig.name,
                        abbreviation = tripKitConfig.abbreviation,
                        version = null,
                        expirationDate = isoDateToFFCPDateTime(expirationDate),
                        effectiveDate = isoDateToFFCPDateTime(effectiveDate),
                        organizationName = "AIP Browser DE"
                    )

                    // Write manifest file
                    val manifestContent = jsonFormat.encodeToString(manifest)
                    // Written at the container root before zipping, so the archive includes it.
                    Path(container, "manifest.json").writeString(manifestContent)

                    // Create final ZIP file.
                    var tripKitCreationTime =  pagesCreationTime + chartsCreationTime
                    // With noZIP, the container folder is the result, and the reported time covers
                    // only pages and charts.
                    if (tripKitConfig.noZIP) {
                        progress.progress(0, "The selected charts and pages where exported in ${tripKitCreationTime.formatted()} to<br>'$container'.")
                    } else {
                        // The ZIP is built next to the container in the export directory under the
                        // same sanitized name.
                        val zipCreationTime = TimeSource.Monotonic.measureTime {
                            progress.progress(0, "Creating ZIP file ... (Please be patient.)")
                            okio.FileSystem.SYSTEM.zipDirectory(
                                container.toOkioPath(),
                                zip.toOkioPath(),
                                true
                            )
                        }
                        // The reported time now also includes building the archive.
                        tripKitCreationTime += zipCreationTime
                        // Externalization happens only when the service requires it and the
                        // archive was actually written.
                        if (externalizerService.isExternalizationRequired && SystemFileSystem.exists(zip)) {
                            progress.progress(0, "Externalizing ZIP file ...")
                            // cleanContainerPath runs on the container before the ZIP is handed to
                            // the externalizer.
                            cleanContainerPath(container, tripKitConfig, nativePagesDirName, nativeChartsDirName, false)
                            externalizerService.externalize(zip, true)
                            progress.progress(0, "The selected charts and pages where exported in ${tripKitCreationTime.formatted()} to<br>'${zip.name}'<br>in 'Download' folder.")
                        } else
                            progress.progress(0, "The selected charts and pages where exported in ${tripKitCreationTime.formatted()} to<br>'$zip'.")
                    }
                } else {
                    // On cancel, the container is passed to cleanContainerPath and any ZIP is
                    // deleted, then a warning is reported instead of a success message.
                    cleanContainerPath(container, tripKitConfig, nativePagesDirName, nativeChartsDirName, false)
                    if (SystemFileSystem.exists(zip)) SystemFileSystem.delete(zip)
                    progressHandler.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "The trip-kit export was cancelled."
                    )
                }
            } catch(t: Throwable) {
                // The message names the container when it was already determined, otherwise the
                // export directory, and appends the exception message when there is one.
                progressHandler.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "Export of trip-kit to '<i>${containerPath ?: exportDirPath}</i>' failed.${t.message?.let { "<br>$it" } ?: ""}"
                )
                // The full Throwable is logged here, while the user message carries only its
                // message text.
                log.error(t) { "Exception:" }
                // Cleanup covers only paths that were assigned before the failure. A failure
                // before the container was determined leaves the export directory untouched.
                containerPath?.let { cleanContainerPath(it, tripKitConfig, nativePagesDirName, nativeChartsDirName, false) }
                zipFilePath?.let { if (SystemFileSystem.exists(it)) SystemFileSystem.delete(it) }
            }
        } finally {
            // Make sure there is a final message.
            if(progressHandler.terminalProgressEvent == null) {
                (progressHandler as ProgressReporter).setProgress(
                    ProgressEventType.TERMINAL,
                    "Exporting ${tripKitConfig.name} file finished.",
                    kotlin.time.Clock.System.now()
                )
            }
        }
    }

}
