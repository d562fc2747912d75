/*
 * Exports the German AIP model metadata for three targets (VFR in the V1 layout, and VFR and IFR
 * in the V2 layout), reading each from its own input directory under the root input directory and
 * writing to its own output directory. exportAIPServerModel checks the directories and creates the
 * output tree, then runs the three targets one after another. Each target builds its file names,
 * checks the local effective date against the server's, writes the core and aux metadata and a
 * properties file with a 28-day validity window, and then updates the resource repository in that
 * output folder.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPMetaModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.aipVariantFromRootUrl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.collectEffectiveIsoDateFromServer
import de.zalrarix.aipbrowserde.model.aip.internal.meta.exportPropModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrRootURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrRootURL
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.resources.internal.ResourceRepoUpdaterFactoryImpl
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * Every path is fixed from the two roots at construction, so the output tree is
 * rootOutputDir/aipde-model/V1/VFR, V2/VFR and V2/IFR; no V1 IFR target exists.
 */
class AIPModelServerExporter(private val rootInputDir: Path, private val rootOutputDir: Path) {
    private val vfrInputDir = Path(rootInputDir, "aip-vfr")

    private val ifrInputDir = Path(rootInputDir, "aip-ifr")

    private val outputDir = Path(rootOutputDir, "aipde-model/")

    private val v1OutputDir = Path(outputDir, "V1")

    private val v2OutputDir = Path(outputDir, "V2")

    private val vfrV1OutputDir = Path(v1OutputDir, "VFR")

    private val vfrV2OutputDir = Path(v2OutputDir, "VFR")

    private val ifrV2OutputDir = Path(v2OutputDir, "IFR")

    fun exportAIPServerModel() {
        require(SystemFileSystem.exists(rootInputDir)) { "Root input directory doesn't exist: '$rootInputDir'" }
        require(SystemFileSystem.exists(vfrInputDir)) { "VFR input directory doesn't exist: '$vfrInputDir'" }
        require(SystemFileSystem.exists(ifrInputDir)) { "IFR input directory doesn't exist: '$ifrInputDir'" }

        require(SystemFileSystem.exists(rootOutputDir)) { "Root output directory doesn't exist: '$rootOutputDir'" }
        // The false flag lets an existing directory pass without error, so the export can be rerun
        // into the same tree.
        SystemFileSystem.createDirectories(vfrV1OutputDir, false)
        SystemFileSystem.createDirectories(vfrV2OutputDir, false)
        SystemFileSystem.createDirectories(ifrV2OutputDir, false)

        // Targets run in this order and a failing require stops the rest, so an IFR date mismatch
        // still leaves both VFR exports already written.
        updateVFRV1()
        updateVFRV2()
        updateIFRV2()
    }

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
        v1Compatible: Boolean,
    ) {
        require(SystemFileSystem.exists(inputDir)) { "Input directory doesn't exist: '$inputDir'" }
        require(SystemFileSystem.exists(outputDir)) { "Output directory doesn't exist: '$outputDir'" }
        val aipVariant = aipVariantFromRootUrl(aipRootUrl)
        // Input names always carry the variant suffix, e.g. VFR reads
        // aip-de-vfr-core-model-metadata.json.
        val aipv = "-${aipVariant.name.lowercase()}"
        val inputCoreModelMetadataFile = Path(inputDir, "aip-de$aipv-core-model-metadata.json")
        val inputAuxModelMetadataFile = Path(inputDir, "aip-de$aipv-aux-model-metadata.json")
        // V1-compatible VFR output files carry no variant suffix.
        val ext = if (v1Compatible) {
            if (aipVariant == AIPVariant.VFR) "" else "-${aipVariant.name.lowercase()}"
        } else {
            "-${aipVariant.name.lowercase()}"
        }
        // The V1 layout also drops the dash after aip, so VFR V1 writes
        // aipde-core-model-metadata.json while VFR V2 writes aip-de-vfr-core-model-metadata.json.
        val vx = if (v1Compatible) "" else "-"
        val outputCoreModelMetadataFile = Path(outputDir, "aip${vx}de$ext-core-model-metadata.json")
        val outputAuxModelMetadataExportFile = Path(outputDir, "aip${vx}de$ext-aux-model-metadata.json")
        val outputPropModelMetadataExportFile = Path(outputDir, "aip${vx}de$ext-model-metadata.properties")
        updateAIPBrowserDE(
            aipRootUrl,
            inputCoreModelMetadataFile,
            inputAuxModelMetadataFile,
            outputCoreModelMetadataFile,
            outputAuxModelMetadataExportFile,
            outputPropModelMetadataExportFile,
            v1Compatible,
        )
    }

    private fun updateAIPBrowserDE(
        aipRootUrl: String,
        coreModelMetadataFile: Path,
        auxModelMetadataFile: Path,
        coreModelMetadataExportFile: Path,
        auxModelMetadataExportFile: Path,
        propModelMetadataFile: Path,
        v1Compatible: Boolean,
    ) {
        val aipVariant = aipVariantFromRootUrl(aipRootUrl)
        val effectiveServerIsoDate = collectEffectiveIsoDateFromServer(aipVariant)
        val metaModel = AIPMetaModelImpl(coreModelMetadataFile, auxModelMetadataFile, aipVariant, true)

        // The local metadata must describe the cycle the server currently publishes; on a mismatch
        // the IllegalArgumentException is raised before any file of this target is written.
        require(effectiveServerIsoDate == metaModel.effectiveIsoDateOfRootReference) {
            "Effective dates differ for AIP-$aipVariant." +
                "<br>Server: $effectiveServerIsoDate, Local: ${metaModel.effectiveIsoDateOfRootReference}"
        }
        // The validity window is one 28-day cycle from the effective date, so a model effective on
        // the 1st of a month expires on the 29th, both at midnight.
        val airacCycleDuration = DatePeriod(days = 28)
        val validFrom = LocalDate.parse(metaModel.effectiveIsoDateOfRootReference)
        val expiresAt = validFrom.plus(airacCycleDuration)
        metaModel.exportCoreModelMetadata(coreModelMetadataExportFile)
        metaModel.exportAuxModelMetadata(auxModelMetadataExportFile, v1Compatible)

        exportPropModelMetadata(
            LocalDateTime(validFrom, LocalTime(0, 0)),
            LocalDateTime(expiresAt, LocalTime(0, 0)),
            propModelMetadataFile,
        )
        log.info { "Update resources in output folder." }
        // The parent of the core export file is this target's output directory, so the repository
        // update runs only after all three metadata files exist there.
        val resourceRepoUpdater = ResourceRepoUpdaterFactoryImpl().create(coreModelMetadataExportFile.parent!!.toString())
        resourceRepoUpdater.updateRepo()
    }

    private companion object {
        val log: Logger = logging()
    }
}
