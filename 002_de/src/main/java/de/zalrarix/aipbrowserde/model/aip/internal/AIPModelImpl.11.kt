package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageRotation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import de.zalrarix.aipbrowserde.model.aip.internal.meta.Version
import de.zalrarix.aipbrowserde.model.aip.internal.meta.auxModelMetadataVersion
import de.zalrarix.core.files.kxio.writeString
import de.zalrarix.core.logging.Logger
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

internal class AIPModelImpl(
) : AIPModel, KoinComponent {
    private val externalizerService: ExternalizerService = get()

    private var coroutineScope: CoroutineScope? = null

    private val jsonFormat: Json = get()
    private lateinit var softwareUpdateUrl: String

    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper

    private lateinit var rootStorageDir: Path
    private lateinit var _exportDir: Path
    private lateinit var modelExportDir: Path

    private lateinit var systemAuxModelMetadataFile: Path

    private val _aipModelState: MutableStateFlow<AIPModelState> = MutableStateFlow(AIPModelState())

    private fun importAuxModelMetadataFromJsonString(jsonString: String, silent: Boolean = false) {
        // Only the version field is decoded first, so an incompatible file is rejected before the
        // full structure is parsed.
        val jsonMetadataVersion = SemVer.parse(
            jsonFormat.decodeFromString<Version>(jsonString).version)
        // Same major and a minor no newer than ours: with version 2.3, files at 2.0 to 2.3 are
        // accepted, while 2.4 or 3.0 are rejected. The patch part is ignored.
        val compatible =
            (jsonMetadataVersion.major == auxModelMetadataVersion.major) &&
                    (jsonMetadataVersion.minor <= auxModelMetadataVersion.minor)
        if (compatible) {
            val importedAuxModelMetadata: AuxModelMetadata =
                jsonFormat.decodeFromString<AuxModelMetadata>(jsonString)
            // import successful, file format is compatible (assumed for older minor version)
            if (importedAuxModelMetadata.pageGeoInfos.isNotEmpty()) {
                // This runs only when the file holds geo-infos. An empty list leaves the database
                // untouched and produces no message.
                val importedNames = ArrayList<String>()
                val skippedNames = ArrayList<String>()
                val invalidNames = ArrayList<String>()
                val deletedNames = ArrayList<String>()

                // The whole import runs in one transaction. The four name lists are filled by the
                // call and are only read for their counts afterwards.
                getAipDBManager().runInsideTransaction { aipDBManager ->
                    aipDBManager.importAuxModelMetadataInTransaction(
                        importedAuxModelMetadata,
                        importedNames,
                        skippedNames,
                        invalidNames,
                        deletedNames)
                }

                // This is kept as a lambda so the logger can build the text lazily. The message
                // path calls it explicitly.
                val message = {
                    "AIP geo-infos: imported: ${importedNames.size}, " +
                            "skipped: ${skippedNames.size}, " +
                            "invalid: ${invalidNames.size}, " +
                            "deleted: ${deletedNames.size}, " +
                            "total: ${importedAuxModelMetadata.pageGeoInfos.size}."
                }
                if (!silent) {
                    addMessage(
                        AIPModelMessageType.INFO,
                        "Auxiliary model import",
                        message()
                    )
                } else {
                    // Silent imports only log the counts and skip the hint about re-creating
                    // trip-kits.
                    log.info(message)
                }
                if (!silent) {
                    addMessage(
                        AIPModelMessageType.INFO,
                        "Auxiliary model import",
                        "<b>The auxiliary model geo-infos were updated.</b><br>" +
                                "You may have to re-create your exported trip-kits."
                    )
                }
            }
        } else {
            // An incompatible file imports nothing, and this error is shown even in silent mode.
            addMessage(
                AIPModelMessageType.ERROR,
                "Auxiliary model import",
                "AIP auxiliary model is not compatible with current software version.<br>" +
                        "Please update to the latest version from:" +
                        "<br><i>" + softwareUpdateUrl + "</i>"
            )
        }
    }

    override fun exportAuxModelMetadata(): AuxModelMetadata? {
        try {
            if (SystemFileSystem.exists(modelExportDir)) {
                // Effective dates are refreshed before the geo references are read, so the
                // exported data carries current dates.
                getAipDBManager().updateAllPageGeoInfoEffectiveIsoDate()
                val version = auxModelMetadataVersion.toString()
                val pageGeoInfos = getAipDBManager().allAIPPageGeoReferences
                val pageRotations = getAipDBManager().allRotatedPages.map {
                    AIPPageRotation(
                        pageId = it.id,
                        modifIsoDate = it.modifIsoDate,
                        headline = it.headline,
                        ccwAngle = it.rotationOffset.toInt()
                    )
                }
                val aerodromeGeoLocations = aipMetaModelWrapper.aerodromeLocations.values.toList()
                val auxModelMetadata = AuxModelMetadata(
                    version,
                    pageGeoInfos,
                    pageRotations,
                    aerodromeGeoLocations
                )
                // export to app's own storage
                val auxModelMetadataFile = systemAuxModelMetadataFile
                // The file is always written to the app's own storage first. Externalization then
                // copies from this file.
                auxModelMetadataFile.writeString(jsonFormat.encodeToString(auxModelMetadata))
                // making files public if necessary
                val outputLocation = if (
                    externalizerService.isExternalizationRequired() &&
                    modelExportDir != rootStorageDir
                ) {
                    // Externalization happens only when the platform requires it and the export
                    // directory is not the root storage directory. Otherwise the local path is
                    // reported.
                    externalizerService.externalize(auxModelMetadataFile, true)
                    "'${auxModelMetadataFile.name}' in 'Download' folder"
                } else {
                    "'$auxModelMetadataFile'"
                }
                addMessage(
                    AIPModelMessageType.INFO,
                    "Auxiliary model export",
                    "AIP auxiliary model exported to <br>$outputLocation."
                )
                // Null is returned when the export directory is missing or any step throws. An
                // error message is posted in both cases.
                return auxModelMetadata
            } else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Auxiliary model export",
                    "No export directory exists at<br>'$modelExportDir'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Auxiliary model export",
                "Could not export auxiliary model to<br>'$modelExportDir'."
            )
            log.error(e) { "Exception:" }
        }
        return null
    }

    private fun exportPagesModifiedSincePath(
        outputDir: Path,
        aipVariant: AIPVariant,
        modifiedSince: LocalDate,
        pageTypeSelector: PageTypeSelector
    ): Path {
        // The file name combines the lowercased variant name, the selector's file-name part and
        // the date in ISO form, so exports for different variants, selectors or dates do not
        // overwrite each other.
        val aipVariantLowercase = aipVariant.name.lowercase()
        return when (pageTypeSelector) {
            PageTypeSelector.AllPages ->
                Path(
                    outputDir,
                    "aip-de-$aipVariantLowercase-${PageTypeSelector.AllPages.asFileNamePart}-modified-since-${modifiedSince}.csv"
                )
            PageTypeSelector.AerodromePages ->
                Path(
                    outputDir,
                    "aip-de-$aipVariantLowercase-${PageTypeSelector.AerodromePages.asFileNamePart}-modified-since-${modifiedSince}.csv"
                )
            PageTypeSelector.ChartPages ->
                Path(
                    outputDir,
                    "aip-de-$aipVariantLowercase-${PageTypeSelector.ChartPages.asFileNamePart}-modified-since-${modifiedSince}.csv"
                )
        }
    }

    override fun exportPagesModifiedSince(
        modifiedSince: LocalDate,
        pageTypeSelector: PageTypeSelector
    ) {
        // The busy flag is set before launching, so observers see it at once. It is cleared in the
        // finally block even when the export fails.
        _aipModelState.update {
            it.copy(exportingPagesModifiedSince = true)
        }
        // The scope must be set before this is called, or this throws a NullPointerException.
        coroutineScope!!.launch {
            try {
                val modFile = exportPagesModifiedSincePath(
                    _exportDir,
                    aipModelState.value.aipVariant,
                    modifiedSince,
                    pageTypeSelector
                )

                aipMetaModelWrapper.exportPagesModifiedSince(
                    csvFile = modFile,
                    modifiedSince = modifiedSince,
                    pageTypeSelector = pageTypeSelector
                )

                addMessage(
                    AIPModelMessageType.INFO,
                    "Page modifications",
                    "The list of modified pages was exported to<br>'${modFile}'."
                )
            } catch (e: Exception) {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Page modifications",
                    "Could not export list of modified pages."
                )
                log.error(e) { "Exception:" }
            } finally {
                _aipModelState.update {
                    it.copy(exportingPagesModifiedSince = false)
                }
            }
        }
    }

    /**
     * The setting is persisted before lastModified is bumped, so observers reacting to the state
     * change read the new value. The geo-ref setters below follow the same order.
     */
    override fun setLanguage(language: AIPLang) {
        getAipDBManager().setLanguage(language)
        _aipModelState.update {
            it.copy(lastModified = Clock.System.now(), language = language)
        }
    }

    override fun setGeoRefVfrNav(geoRefVfrNav: Boolean) {
        getAipDBManager().setUseGeoRefVfrNav(geoRefVfrNav)
        _aipModelState.update {
            it.copy(lastModified = Clock.System.now(), geoRefVfrNav = geoRefVfrNav)
        }
    }

    override fun setGeoRefSimpleVfr(geoRefSimpleVfr: Boolean) {
        getAipDBManager().setUseGeoRefSimpleVfr(geoRefSimpleVfr)
        _aipModelState.update {
            it.copy(lastModified = Clock.System.now(), geoRefSimpleVfr = geoRefSimpleVfr)
        }
    }

    override fun setGeoRefEsri(geoRefEsri: Boolean) {
        getAipDBManager().setUseGeoRefEsri(geoRefEsri)
        _aipModelState.update {
            it.copy(lastModified = Clock.System.now(), geoRefEsri = geoRefEsri)
        }
    }

    override fun setGeoRefTiff(geoRefTiff: Boolean) {
        getAipDBManager().setUseGeoRefTiff(geoRefTiff)
        _aipModelState.update {
            it.copy(lastModified = Clock.System.now(), geoRefTiff = geoRefTiff)
        }
    }

    private companion object {
        private val log = Logger.withTag("AIPModelImpl")
    }
}
