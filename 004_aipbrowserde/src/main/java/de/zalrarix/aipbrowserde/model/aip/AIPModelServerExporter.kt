/*
 * Exports AIP model metadata from private storage into a server export tree: one VFR set with V1
 * file names, plus VFR and IFR sets with V2 file names. The entry method checks that the input and
 * output roots exist, creates the three target directories, then runs the three updates in a fixed
 * order. Each update builds its input and output file names from the variant and the V1 flag. It
 * then loads the stored core and aux metadata, requires that its effective date matches the date
 * from collectEffectiveIsoDateFromServer, and writes the core, aux and properties exports. Finally
 * it runs the resource repository updater over that output folder.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPMetaModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.aipVariantFromRootUrl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.collectEffectiveIsoDateFromServer
import de.zalrarix.aipbrowserde.model.aip.internal.meta.exportPropModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrRootURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrRootURL
import de.zalrarix.core.files.kxio.toOkioPath
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.resources.ResourceRepoUpdater
import de.zalrarix.system.StorageService

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AIPModelServerExporter : KoinComponent {

    private companion object {
        val log: Logger = logging()
    }

    private val storageService: StorageService by inject()

    /**
     * Any failed require throws IllegalArgumentException before anything is created or written.
     */
    fun exportAIPServerModel() {
        require(SystemFileSystem.exists(rootInputDir)) { "Root input directory doesn't exist: '${rootInputDir}'" }
        require(SystemFileSystem.exists(vfrInputDir)) { "VFR input directory doesn't exist: '${vfrInputDir}'" }
        require(SystemFileSystem.exists(ifrInputDir)) { "IFR input directory doesn't exist: '${ifrInputDir}'" }
        require(SystemFileSystem.exists(rootOutputDir)) { "Root output directory doesn't exist: '${rootOutputDir}'" }

        // These directories must exist before the updates run, because updateModel requires its
        // output directory to exist; createDirectories also creates the V1 or V2 parent under
        // aipde-model.
        SystemFileSystem.createDirectories(vfrV1OutputDir)
        SystemFileSystem.createDirectories(vfrV2OutputDir)
        SystemFileSystem.createDirectories(ifrV2OutputDir)

        updateVFRV1()
        updateVFRV2()
        updateIFRV2()
    }

    val testDir = storageService.privateStoragePath()
    /**
     * The !! throws NullPointerException while the exporter is being constructed if the storage
     * service reports no private storage path.
     */
    private val rootInputDir =
        Path(storageService.privateStoragePath()!!)
    private val vfrInputDir = Path(rootInputDir, "aip-vfr")
    private val ifrInputDir = Path(rootInputDir, "aip-ifr")
    /**
     * The export root sits beside private storage, reached through "..", and is never created
     * here, so it must already exist.
     */
    private val rootOutputDir =
        Path(storageService.privateStoragePath()!!, "../ServerExport")
    private val outputDir = Path(rootOutputDir, "aipde-model/")
    private val v1OutputDir = Path(outputDir, "V1")
    private val v2OutputDir = Path(outputDir, "V2")
    private val vfrV1OutputDir = Path(v1OutputDir, "VFR")
    private val vfrV2OutputDir = Path(v2OutputDir, "VFR")
    private val ifrV2OutputDir = Path(v2OutputDir, "IFR")

    private fun updateVFRV1() {
        updateModel(vfrRootURL, vfrInputDir, vfrV1OutputDir, true)
    }

    private fun updateVFRV2() {
        updateModel(vfrRootURL, vfrInputDir, vfrV2OutputDir, false)
    }

    private fun updateIFRV2() {
        updateModel(ifrRootURL, ifrInputDir, ifrV2OutputDir, false)
    }

    private fun updateModel(
        aipRootUrl: String,
        inputDir: Path,
        outputDir: Path,
        v1Compatible: Boolean
    ) {

        require(SystemFileSystem.exists(inputDir)) { "Input directory doesn't exist: '${inputDir}'" }
        require(SystemFileSystem.exists(outputDir)) { "Output directory doesn't exist: '${outputDir}'" }

        val aipVariant = aipVariantFromRootUrl(aipRootUrl)
        // For VFR this gives "-vfr", so the input files are named like
        // "aip-de-vfr-core-model-metadata.json".
        val aipv = "-${aipVariant.name.lowercase()}"

        val inputCoreModelMetadataFile =
            Path(inputDir, "aip-de${aipv}-core-model-metadata.json")
        val inputAuxModelMetadataFile =
            Path(inputDir, "aip-de${aipv}-aux-model-metadata.json")

        // The variant suffix is dropped only for the V1-compatible VFR export; every other case
        // keeps "-<variant>".
        val ext = if (v1Compatible) if (aipVariant == AIPVariant.VFR) "" else "-${aipVariant.name.lowercase()}" else "-${aipVariant.name.lowercase()}"
        // Traced for VFR: the V1 names come out as "aipde-core-model-metadata.json" and
        // "aipde-model-metadata.properties", while V2 gives "aip-de-vfr-core-model-metadata.json".
        val vx = if (v1Compatible) "" else "-"

        val outputCoreModelMetadataFile = Path(outputDir, "aip${vx}de${ext}-core-model-metadata.json")
        val outputAuxModelMetadataExportFile = Path(outputDir, "aip${vx}de$ext-aux-model-metadata.json")
        val outputPropModelMetadataExportFile =
            Path(outputDir, "aip${vx}de${ext}-model-metadata.properties")
        updateAIPBrowserDE(
            aipRootUrl,
            inputCoreModelMetadataFile,
            inputAuxModelMetadataFile,
            outputCoreModelMetadataFile,
            outputAuxModelMetadataExportFile,
            outputPropModelMetadataExportFile,
            v1Compatible
        )
    }

    private fun updateAIPBrowserDE(
        aipRootUrl: String,
        coreModelMetadataFile: Path,
        auxModelMetadataFile: Path,
        coreModelMetadataExportFile: Path,
        auxModelMetadataExportFile: Path,
        propModelMetadataFile: Path,
        v1Compatible: Boolean
    ) {

        val aipVariant = aipVariantFromRootUrl(aipRootUrl)
        val effectiveServerIsoDate = collectEffectiveIsoDateFromServer(aipVariant)

        val model = AIPMetaModelImpl(
            coreModelMetadataFile,
            auxModelMetadataFile,
            aipVariant,
            true
        )

        // Stops the export with IllegalArgumentException when the stored model's effective date
        // differs from the date returned by collectEffectiveIsoDateFromServer, so no files are
        // written in that case.
        require(effectiveServerIsoDate == model.effectiveIsoDateOfRootReference) { "Effective dates differ." }

        val airacCycleDuration = DatePeriod(days = 28)
        val validFrom = LocalDate.parse(model.effectiveIsoDateOfRootReference)
        // The validity window is one 28-day cycle; plus rolls over month ends, so a start on the
        // 10th of a 31-day month expires on the 7th of the next month.
        val expiresAt = validFrom + airacCycleDuration

        model.exportCoreModelMetadata(coreModelMetadataExportFile)
        model.exportAuxModelMetadata(auxModelMetadataExportFile, v1Compatible)
        // Both bounds of the window are written at midnight.
        exportPropModelMetadata(
            LocalDateTime(validFrom, LocalTime(0, 0, 0)),
            LocalDateTime(expiresAt, LocalTime(0, 0, 0)),
            propModelMetadataFile
        )

        log.info {"Update resources in output folder." }
        // The parent is the variant output directory, so the updater runs once per variant, after
        // all three of that variant's files have been written.
        ResourceRepoUpdater(coreModelMetadataExportFile.parent!!.toOkioPath().toFile()).updateRepo()
    }

}
