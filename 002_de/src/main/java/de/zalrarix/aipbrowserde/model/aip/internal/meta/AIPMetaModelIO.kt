/*
 * Loads, saves and gathers AIP model metadata. Core metadata comes either from crawling the
 * server, with AIPImporter feeding every folder, page and reference into a collector, or from a
 * JSON file. Auxiliary metadata joins a JSON file with two semicolon-separated CSV files for page
 * rotations and aerodrome locations. Property metadata is written as key=value lines. Each JSON
 * read first decodes only the version field and refuses files whose version the current code
 * cannot accept. All JSON goes through the one shared Json configuration below.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.toZuluISO
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.KsoupHTMLScraperFactory
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrEntryURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrRootURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrEntryURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrRootURL
import de.zalrarix.core.files.kxio.readString
import de.zalrarix.core.files.kxio.writeString
import kotlinx.datetime.LocalDateTime
import kotlinx.io.buffered
import kotlinx.io.readLine
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer

/**
 * ignoreUnknownKeys lets a file with extra fields still load, and it also lets the version-only
 * decode skip the rest of the model. coerceInputValues turns invalid values into property
 * defaults. With explicitNulls off, null properties are left out when writing, and missing
 * nullable properties read as null.
 */
private val jsonFormat = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

/**
 * Major and minor component of the core model metadata version constitute the required @compatibility level.
 */
val coreModelMetadataVersion = SemVer.parse("1.0.0")

/**
 * Major and minor component of the auxiliary model metadata version constitute the required @compatibility level.
 */
val auxModelMetadataVersion = SemVer.parse("1.0.0")

/**
 * Only exact string matches with the two root URL constants are accepted. Any other string throws,
 * even one that differs only by a trailing slash.
 */
fun aipVariantFromRootUrl(aipRootUrl: String): AIPVariant {
    return when (aipRootUrl) {
        vfrRootURL -> AIPVariant.VFR
        ifrRootURL -> AIPVariant.IFR
        else -> throw IllegalArgumentException("Not an AIP root URL: '$aipRootUrl'")
    }
}

/**
 * Builds a fresh importer on each call and returns the effective date that the importer resolves
 * from the variant's entry page. Each call contacts the server.
 */
fun collectEffectiveIsoDateFromServer(aipVariant: AIPVariant): String {
    val importer = AIPImporter(KsoupHTMLScraperFactory())
    val contentsUrl = if (aipVariant == AIPVariant.VFR) vfrEntryURL else ifrEntryURL
    return importer.resolveFolderEffectiveIsoDate(contentsUrl)
}

/**
 * Queries VFR and then IFR one after the other and keeps the larger string. This plain string
 * comparison follows chronological order only while both values share the same ISO format. On a
 * tie, the IFR value is returned, which is equal anyway.
 */
fun collectLatestEffectiveIsoDateFromServer(): String {
    val vfrEffectiveIsoDate = collectEffectiveIsoDateFromServer(AIPVariant.VFR)
    val ifrEffectiveIsoDate = collectEffectiveIsoDateFromServer(AIPVariant.IFR)
    return (if (vfrEffectiveIsoDate > ifrEffectiveIsoDate) vfrEffectiveIsoDate else ifrEffectiveIsoDate)
}

/**
 * resolveAllFolders walks every folder below the root and passes each folder, page and reference
 * to the collector through the method references. importProgress is passed on unchanged and may be
 * null.
 */
fun collectCoreModelMetadataFromServer(
    aipRootUrl: String,
    importProgress: ImportProgress? = null,
): CoreModelMetadata {
    val importer = AIPImporter(KsoupHTMLScraperFactory())
    val cmmCollector = AIPCoreModelMetadataCollector()

    importer.resolveAllFolders(
        uri = aipRootUrl,
        insertOrReplaceFolder = cmmCollector::insertOrReplaceFolder,
        insertOrReplacePage = cmmCollector::insertOrReplacePage,
        insertOrReplaceReference = cmmCollector::insertOrReplaceReference,
        importProgress = importProgress,
    )

    // The collector is only complete once resolveAllFolders has returned, so this read must come
    // after the walk.
    return cmmCollector.getCoreModelMetadata()
}

/**
 * Reads the text once and parses it twice. The first pass reads only Version, and the full model
 * is decoded only if the gate below passes.
 */
fun readCoreModelMetadataFromFile(jsonFile: Path): CoreModelMetadata {
    val jsonString = jsonFile.readString()

    // @compatibility
    val modelVersion = SemVer.parse(
        jsonFormat.decodeFromString(Version.serializer(), jsonString).version
    )
    // With a supported version of 1.0.0, a file at 1.0.7 loads, while a file at 1.1.0 or 2.0.0
    // throws.
    if (modelVersion.major == coreModelMetadataVersion.major && modelVersion.minor <= coreModelMetadataVersion.minor) {
        // Major AND minor components must match. But the minor version in the file may be smaller than the model
        // version requires. patch may differ freely, though.
        return jsonFormat.decodeFromString<CoreModelMetadata>(jsonString)
    }
    throw java.lang.IllegalArgumentException("AIP core model is not compatible with the current software version.")
}

/**
 * Serialises with the shared pretty-printing configuration, so the output can be read back by
 * readCoreModelMetadataFromFile.
 */
fun exportCoreModelMetadata(coreModelMetadata: CoreModelMetadata, coreModelMetadataFile: Path) {

    val modelJSON = jsonFormat.encodeToString<CoreModelMetadata>(coreModelMetadata)
    coreModelMetadataFile.writeString(modelJSON)
}

/**
 * Geo infos come from JSON. The copy then replaces pageRotations and aerodromeLocations with the
 * CSV contents, so any values those fields held in the JSON are discarded. A missing or malformed
 * file in any of the three throws. aipVariant only chooses the DMS parser for the aerodrome
 * coordinates.
 */
fun readAuxModelMetadataFromFile(
    auxModelPageGeoInfosFile: Path,
    auxModelAerodromeLocationsFile: Path,
    auxModelPageRotationsFile: Path,
    aipVariant: AIPVariant,
): AuxModelMetadata {

    val auxModelMetadataWithoutRotationsAndLocations = readAuxModelMetadataFromFile(auxModelPageGeoInfosFile)
    return auxModelMetadataWithoutRotationsAndLocations.copy(
        pageRotations = readAuxModelPageRotationsFromFile(auxModelPageRotationsFile),
        aerodromeLocations = readRawAerodromeLocationsFromCsv(auxModelAerodromeLocationsFile, aipVariant)
    )
}

/**
 * Applies the same major/minor gate as the core reader, but against auxModelMetadataVersion.
 */
fun readAuxModelMetadataFromFile(auxModelMetadataFile: Path): AuxModelMetadata {
    val jsonString = auxModelMetadataFile.readString()

    val modelVersion = SemVer.parse(
        jsonFormat.decodeFromString(Version.serializer(), jsonString).version
    )
    if(modelVersion.major == auxModelMetadataVersion.major && modelVersion.minor <= auxModelMetadataVersion.minor) {
        // Major AND minor components must match. But the minor version in the file may be smaller than the model
        // version requires. patch may differ freely, though.
        return jsonFormat.decodeFromString<AuxModelMetadata>(jsonString)
    }
    throw java.lang.IllegalArgumentException("AIP auxiliary model is not compatible with the current software version.")
}

fun exportAuxModelMetadata(auxModelMetadata: AuxModelMetadata, auxModelMetadataFile: Path) {

    val modelJSON = jsonFormat.encodeToString<AuxModelMetadata>(auxModelMetadata)

    auxModelMetadataFile.writeString(modelJSON)
}

/**
 * Both timestamps go through toZuluISO, and each key ends with a newline.
 */
fun exportPropModelMetadata(validFrom: LocalDateTime, expiresAt: LocalDateTime, propModelMetadataFile: Path) {

    propModelMetadataFile.writeString("validFrom=${validFrom.toZuluISO()}\nexpiresAt=${expiresAt.toZuluISO()}\n")
}

/**
 * Read the CSV containing aerodrome locations and parse them in a list of [AerodromeLocation].
 *
 * @param csvLocationsFile file containing aerodrome locations in semicolon-separated values
 * @throws Exception
 */
fun readRawAerodromeLocationsFromCsv(
    csvLocationsFile: Path,
    aipVariant: AIPVariant
): List<AerodromeLocation> {

    // A missing file fails at once, before any stream is opened.
    if (!SystemFileSystem.exists(csvLocationsFile)) {
        throw Exception("No aerodrome locations found.")
    }

    val rawAerodromeLocations = mutableListOf<AerodromeLocation>()

    var skipHeader = true
    // lineNumber is raised before each read, so it counts every physical line, including the
    // header and blank lines. Error messages therefore give the 1-based line number in the file.
    var lineNumber = 0
    val lines = SystemFileSystem.source(csvLocationsFile).buffered()
    lines.use { input ->
        while (true) {
            lineNumber++
            val line = input.readLine() ?: break
            // Blank lines are skipped even before the header, so the first non-blank line is
            // always the one treated as the header.
            if (line.isNotBlank()) {
                val tokens = line.split(";")
                if (skipHeader) {
                    // Skip header line.
                    skipHeader = false
                    continue
                }
                // The expected columns are ICAO code; name; latitude; longitude. This check sits
                // outside the try, so its message carries no line number.
                if (tokens.size != 4) throw Exception("Wrong number of tokens. Was ${tokens.size} but should be 4.")
                try {
                    // The variant only decides whether the VFR or the IFR DMS reader parses the
                    // coordinates. Column 2 is always latitude and column 3 is always longitude.
                    when (aipVariant) {
                        AIPVariant.VFR -> {
                            rawAerodromeLocations.add(
                                AerodromeLocation(
                                    icaoCode = tokens[0],
                                    name = tokens[1],
                                    longitude = AIP_DE_VFR_DMS.readDMSLongitude(tokens[3]),
                                    latitude = AIP_DE_VFR_DMS.readDMSLatitude(tokens[2])
                                )
                            )
                        }

                        AIPVariant.IFR -> {
                            rawAerodromeLocations.add(
                                AerodromeLocation(
                                    icaoCode = tokens[0],
                                    name = tokens[1],
                                    longitude = AIP_DE_IFR_DMS.readDMSLongitude(tokens[3]),
                                    latitude = AIP_DE_IFR_DMS.readDMSLatitude(tokens[2])
                                )
                            )
                        }
                    }

                } catch (e: Exception) {
                    // Any parse failure is re-thrown with the line number. Only the original
                    // message is kept, not the exception itself as cause.
                    throw Exception("Line $lineNumber: Could not parse line: ${e.message}")
                }
            }
        }
    }

    return rawAerodromeLocations.toList()
}

/**
 * Read auxiliary model page rotations from CSV.
 *
 * @throws Exception
 */
fun readAuxModelPageRotationsFromFile(csvFile: Path): List<AIPPageRotation> {

    // A missing rotations file throws before any stream is opened.
    if (!SystemFileSystem.exists(csvFile)) {
        throw Exception("Could not read auxiliary model metadata.")
    }

    // Columns are page id; headline; modification date; counter-clockwise degrees.
    val AIPPageMetadata = mutableListOf<AIPPageRotation>()

    var skipHeader = true
    var lineNumber = 0
    val lines = SystemFileSystem.source(csvFile).buffered()
    lines.use { input ->
        while (true) {
            // Unlike the aerodrome reader, this loop does not skip blank lines. A blank line
            // splits into one token and fails the token-count check.
            lineNumber++
            val line = input.readLine() ?: break
            val tokens = line.split(";")
            if (skipHeader) {
                // Skip header line.
                skipHeader = false
                continue
            }
            // Here the line number is part of the message, because this check also sits outside
            // the try.
            if (tokens.size != 4) throw Exception("Wrong number of tokens in line $lineNumber. Was ${tokens.size} but should be 4.")
            // rotationOffset must be an integer. A value such as "90.0" makes toInt throw, and the
            // error is re-thrown with its line number.
            try {
                AIPPageMetadata.add(
                    AIPPageRotation(
                        pageId = tokens[0],
                        headline = tokens[1],
                        modifIsoDate = tokens[2],
                        rotationOffset = tokens[3].toInt()
                    )
                )
            } catch (e: Exception) {
                throw Exception("Line $lineNumber: Could not parse line: ${e.message}")
            }
        }
    }

    // Returns a read-only copy of the rows.
    return AIPPageMetadata.toList()
}
