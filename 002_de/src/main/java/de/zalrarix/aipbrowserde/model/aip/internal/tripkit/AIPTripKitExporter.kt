/*
 * Provides the shared base for Trip-Kit exporters, while subclasses implement exportTripKit and
 * cancelExport. Its helpers choose the export directory and clear an existing container directory.
 * They pick aerodrome folder references from the pages section of a TripKitConfig, map
 * image-format strings to GeoRefType, and build property maps and ChartMetadata. An unusable
 * configured directory is reported through progressHandler and the default is used instead.
 * Top-level extensions convert between AIPModelMessageType and ProgressEventType.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.coveredAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.toGeoCorners
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.files.okio.deleteContentRecursively
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.core.progress.ProgressEventType
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import okio.FileSystem

abstract class AIPTripKitExporter(
    protected val aipTripKitInteractionModel: AIPTripKitInteractionModel,
    protected val progressHandler: TripKitExportProgressHandler,
    protected val defaultExportDir: Path
) {

    /**
     * Null config silently yields the default. A relative path or one that is not an existing
     * directory adds an error message and also yields the default. For example, "exports" is
     * relative and falls back.
     */
    protected fun getExportDirPath(configuredExportDir: String?): Path =
        configuredExportDirPath(configuredExportDir)
            ?: if (configuredExportDir == null) defaultExportDir
            else {
                progressHandler.addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "The specified export directory '${configuredExportDir}' is not valid. Using default export directory.")
                defaultExportDir
            }

    /**
     * Missing paths have null metadata, so they fail the directory check and give null.
     */
    private fun configuredExportDirPath(configuredExportDir: String?): Path? =
        if (configuredExportDir == null) null
        else {
            val configuredExportDirPath = Path(configuredExportDir)
            if (!configuredExportDirPath.isAbsolute) null
            else
                if (SystemFileSystem.metadataOrNull(configuredExportDirPath)?.isDirectory != true) null
                else configuredExportDirPath
        }

    protected fun cleanContainerPath(containerPath: Path, tripKitConfig: TripKitConfig, pagesDirName: String, chartsDirName: String, keepTopLevel: Boolean = true) {
        // Does nothing for a missing path or a non-directory; the !! relies on the exists check
        // just before it.
        if (! SystemFileSystem.exists(containerPath) || !SystemFileSystem.metadataOrNull(containerPath)!!.isDirectory) return
        // Both subdirectory paths are built from the same resolved base that list walks, so the
        // equality checks below compare like with like.
        with(SystemFileSystem.resolve(containerPath)) {
            val normalizedContainerPath = this
            val pagesDirPath = Path(normalizedContainerPath, pagesDirName)
            val chartsDirPath = Path(normalizedContainerPath, chartsDirName)
            SystemFileSystem.list(normalizedContainerPath).forEach { path ->
                when {
                    // With keepTopLevel and a configured pages or charts section, that directory
                    // is emptied but kept. Every other entry is deleted entirely, as are those
                    // directories when keepTopLevel is false or their section is absent.
                    keepTopLevel && tripKitConfig.pages != null && path == pagesDirPath ->
                        FileSystem.SYSTEM.deleteContentRecursively(path.toOkioPath())
                    keepTopLevel && tripKitConfig.charts != null && path == chartsDirPath ->
                        FileSystem.SYSTEM.deleteContentRecursively(path.toOkioPath())
                    else -> FileSystem.SYSTEM.deleteRecursively(path.toOkioPath())
                }
            }
        }
    }

    protected fun getAllReferences(tripKitConfig: TripKitConfig): List<AIPReference> {
        // The set drops references picked by both area and title while keeping the order they were
        // first added. Without a pages section the result is empty.
        val allReferences = LinkedHashSet<AIPReference>()
        tripKitConfig.pages?.also { pages ->
            val model = aipTripKitInteractionModel
            var subsetOfAllPagesSelected = false
            // Any coveredArea, even an empty one, counts as a selection; an empty list selects
            // every aerodrome folder.
            pages.coveredArea?.also { coveredArea ->
                subsetOfAllPagesSelected = true
                if (coveredArea.isNotEmpty()) {
                    val exportDirPath = getExportDirPath(tripKitConfig.exportDir)
                    val coveredAreaBoundary: GeoArea = coveredAreaBoundary(coveredArea, exportDirPath)
                    // Maps ICAO code to folder reference; with duplicate codes, toMap keeps the
                    // last one. Aerodromes whose code has no folder are skipped at the lookup
                    // below.
                    val aerodromReferencesMap: Map<String, AIPReference> =
                        getAllAerodromeFolderReferences(model).map { aip ->
                            model.getAerodromeICAOExtracts(aip).let { it.icaoCode to aip}
                        }
                            .toMap()
                    model.aerodromeLocations.values.forEach { aerodromeLocation ->
                        if (coveredAreaBoundary.contains(aerodromeLocation.longitude, aerodromeLocation.latitude)) {
                            aerodromReferencesMap[aerodromeLocation.icaoCode]?.also { reference ->
                                allReferences.add(reference)
                            }
                        }
                    }
                }
                else
                    allReferences.addAll(getAllAerodromeFolderReferences(model))
            }
            // An empty references list adds nothing yet still counts as a selection. So references
            // = [] with no coveredArea returns an empty list.
            pages.references?.also { references ->
                subsetOfAllPagesSelected = true
                if (references.isNotEmpty())
                    allReferences.addAll(model.getAerodromeFolderReferencesForTitles(references))
            }
            // Every aerodrome folder is exported only when neither coveredArea nor references is
            // given.
            if (!subsetOfAllPagesSelected)
                allReferences.addAll(getAllAerodromeFolderReferences(model))
        }

        return allReferences.toList()
    }

    /**
     * Null means WEBP. Matching is case-sensitive, so "JPG" throws.
     */
    protected fun toGeoRefType(imageFormat: String?): GeoRefType =
        if (imageFormat == null) GeoRefType.WEBP
        else {
            // Only the text before the first ':' is matched; for example, "jpg:q=80" gives JPEG.
            val tokens = imageFormat.split(':')
            // ignore extra parameters
            val mainToken = tokens.first()
            when (mainToken) {
                "vfrnav" -> GeoRefType.VfrNav
                "jpg", "jpeg" -> GeoRefType.JPEG
                "pdf" -> GeoRefType.GeoPdf
                "png" -> GeoRefType.PNG
                "gref" -> GeoRefType.MpCoPilot
                "tiff" -> GeoRefType.GeoTiff
                "webp" -> GeoRefType.WEBP
                else -> throw IllegalArgumentException("Illegal image format '${imageFormat}'.")
            }
        }

    /**
     * Strips double quotes, single quotes and commas; for example, "Foo, Bar's" becomes "Foo
     * Bars".
     */
    private fun sanitizeName(name: String): String = name.replace("\"", "").replace("'", "").replace(",", "")

    protected fun aerodromeProperties(icaoExtracts: ICAOExtracts): Map<String, String> =
        mapOf(
            "aerodromeName" to sanitizeName(icaoExtracts.aerodromeName),
            "icaoCountry" to icaoExtracts.icaoCountry,
            "icaoCode" to icaoExtracts.icaoCode,
            "isArtificial" to icaoExtracts.isArtificial.toString()
        )

    /**
     * Dates are passed through unchanged; only the name is sanitized and the scale is turned into
     * text.
     */
    protected fun geoChartAreaProperties(geoRef: AIPPageGeoReference): Map<String, String> =
        mapOf(
            "name" to sanitizeName(geoRef.name),
            "effectiveIsoDate" to geoRef.info.effectiveIsoDate,
            "modifIsoDate" to geoRef.info.modifIsoDate,
            "invScale" to geoRef.info.invScale.toString()
        )

    protected fun chartMetadata(
        filePath: String,
        croppedImageChecksumHexValue: String?,
        geoRef: AIPPageGeoReference,
        geoChartAreaBoundary: GeoArea
    ): ChartMetadata {
        // Only '/'-separated paths are accepted in chart metadata.
        require(! filePath.contains("\\")) { "File path must not contain any '\\' characters." }
        // The checksum algorithm and the dates come from geoRef.info, but the checksum value comes
        // from the parameter. A null value fails at the !! with a NullPointerException.
        return with(geoRef.info) {
            ChartMetadata(
                name = geoRef.name,
                filePath = filePath,
                effectiveIsoDate = effectiveIsoDate,
                modifIsoDate = modifIsoDate,
                checksumAlgorithm = checksumAlgorithm,
                checksumHexValue = croppedImageChecksumHexValue!!,
                invScale = invScale,
                geoCorners = geoChartAreaBoundary.toGeoCorners()
            )
        }
    }

    /**
     * Drops fractions of a second before formatting; for example, 83.7 s prints as "1m 23s".
     */
    protected fun Duration.formatted(): String =
        inWholeSeconds.toDuration(DurationUnit.SECONDS).toString()


    abstract fun exportTripKit(tripKitConfig: TripKitConfig)

    abstract fun cancelExport()


    companion object {

        private val log: Logger = logging()

        // Folder references count as aerodromes when the model's isAerodromeFolderReference
        // accepts them.
        private fun getAllAerodromeFolderReferences(model: AIPTripKitInteractionModel): List<AIPReference> =
            model.allReferences.filter(model::isAerodromeFolderReference)

        @Suppress("unused")
        private fun getAllPageReferences(model: AIPTripKitInteractionModel): List<AIPReference> =
            model.allReferences.filter { ! it.isFolder }
    }

}

internal fun AIPModelMessageType.toProgressEventType() = when(this) {
    AIPModelMessageType.ERROR -> ProgressEventType.ERROR
    AIPModelMessageType.WARNING -> ProgressEventType.WARNING
    AIPModelMessageType.INFO -> ProgressEventType.INFO
}

/**
 * TERMINAL is reported as INFO, and TRANSIENT has no counterpart, so it throws.
 */
internal fun ProgressEventType.toAIPModelMessageType() = when(this) {
    ProgressEventType.ERROR -> AIPModelMessageType.ERROR
    ProgressEventType.WARNING -> AIPModelMessageType.WARNING
    ProgressEventType.INFO -> AIPModelMessageType.INFO
    ProgressEventType.TERMINAL -> AIPModelMessageType.INFO
    ProgressEventType.TRANSIENT -> throw IllegalArgumentException("Transient cannot be mapped.")
}
