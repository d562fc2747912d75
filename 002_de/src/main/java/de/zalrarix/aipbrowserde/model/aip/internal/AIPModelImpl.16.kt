package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporter
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.PDFPageInfo
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.core.logging.Logger
import kotlinx.io.files.Path
import org.koin.core.component.KoinComponent

class AIPModelImpl: AIPModel, KoinComponent {

    private val pageImgFitWidth: Double
    private val pageImgFitHeight: Double

    private val aipPageExporter: AIPPageExporter

    private lateinit var _exportDir: Path

    companion object {
        private val log = Logger("AIPModelImpl")
    }

    // Reports the progress in steps of five percent and returns the progress that is now reported.
    private fun reportInitialDatabaseProgress(reportedProgress: Int, progress: Float): Int {
        // Rounds down to whole five-percent steps, e.g. a progress of 0.37 gives (int)(7.4) = 7
        // and 7 * 5 = 35. A message is added only when the step changes, so callers must pass back
        // the returned value.
        val intProgress = (progress * 20).toInt() * 5
        if (intProgress != reportedProgress) {
            addMessage(AIPModelMessageType.INFO, "", "Initializing internal database $intProgress% complete. Please wait.")
        }
        return intProgress
    }

    private fun writeInitialDatabase(systemDatabaseFileOkioPath: okio.Path, fileSystem: okio.FileSystem, resourceData: ByteArray?) {
        // Parent directories are created before writing because the write fails if they are
        // missing. A path without a parent skips this step.
        systemDatabaseFileOkioPath.parent?.let { fileSystem.createDirectories(it) }
        // A null resource leaves the file untouched and adds no message.
        resourceData?.let { data ->
            fileSystem.write(systemDatabaseFileOkioPath) {
                write(data)
            }
            addMessage(AIPModelMessageType.INFO, "Initialization", "Internal database successfully initialized.")
        }
    }

    private fun reportInitialDatabaseWarning(message: String) {
        addMessage(AIPModelMessageType.WARNING, "Initialization", message)
    }

    private fun writeAuxModelMetadata(systemAuxModelMetadataFileOkioPath: okio.Path, fileSystem: okio.FileSystem, resourceData: ByteArray?) {
        systemAuxModelMetadataFileOkioPath.parent?.let { fileSystem.createDirectories(it) }
        resourceData?.let { data ->
            fileSystem.write(systemAuxModelMetadataFileOkioPath) {
                write(data)
            }
            // The metadata is imported only after the bytes have been written, and only when
            // resource data is present.
            importAuxModelMetadataFromJsonString(data.decodeToString(), true)
            log.debug { "Updated auxiliary model metadata from server imported into database." }
        }
    }

    private fun reportAuxModelMetadataError(message: String) {
        addMessage(AIPModelMessageType.ERROR, "Initialization", message)
    }

    private fun addPdfPageInfoOfAIP(pdfPageInfos: MutableList<PDFPageInfo>, sections: List<String>, reference: AIPReference) {
        pdfPageInfos.add(pdfPageInfoForPageReference(sections = sections, pageReference = reference))
    }

    private fun exportAIPAsPDF(
        counterOffset: Int,
        baseName: String,
        progress: CountingProgress?,
        excludedReferences: Set<AIPReference>,dbManager: AIPDBManager,
        ): ExportResult {
        val pdfPageInfos = mutableListOf<PDFPageInfo>()
        var selectedPagesCounter = counterOffset
        getAipDBManager().visitAllReferences { reference: AIPReference, pathToReference: List<AIPReference> ->
            if (pathToReference.size == 1 || !excludedReferences.contains(pathToReference[1])) {
                if (reference.isFolder) {
                    if (progress != null) {
                        // The counter is pre-incremented, so the first reported count is
                        // counterOffset + 1. Folders advance the counter but add no page.
                        progress.progress(++selectedPagesCounter, "Exporting chapter '${reference.title(language = dbManager.language)}'")
                    }
                } else {
                    if (progress != null) {
                        progress.progress(
                            ++selectedPagesCounter,
                            "Exporting page '${reference.title(
                                language = dbManager.language
                            )}'"
                        )
                    }
                    // The path ends with the reference itself, so dropping the last entry leaves
                    // only the ancestor titles as sections.
                    val sections = pathToReference.subList(0, pathToReference.size - 1).map { it.title(language = dbManager.language) }
                    addPdfPageInfoOfAIP(pdfPageInfos = pdfPageInfos, sections = sections, reference = reference)
                }
            }
            // Returning true lets the visit continue through all references.
            true
        }
        val messagelist = mutableListOf<AIPModelMessage>()
        val targetPath = aipPageExporter.exportPageImagesAsPDF(baseName = baseName, exportDir = _exportDir.toString(), pageImgFitWidth = pageImgFitWidth, pageImgFitHeight = pageImgFitHeight, pdfPageInfos = pdfPageInfos, messagelist = messagelist)

        // With a progress sink, messages go only through it, counted by their index from 0. They
        // are not added to the model's message list.
        if (progress != null) {
            // Report messages over progressCallback
            messagelist.forEachIndexed { index, message -> progress.progress(index, "${message.type} ${message.text}") }
        } else {
            addMessages(messages = messagelist)
        }
        return ExportResult(
            targetPath = targetPath,
            messages = messagelist
        )
    }

    private fun addPdfPageInfoOfPages(
        pdfPageInfos: MutableList<PDFPageInfo>,
        sections: List<String>,
        reference: AIPReference
    ) {
        pdfPageInfos.add(pdfPageInfoForPageReference(sections = sections, pageReference = reference))
    }
    private fun exportPagesAsPDF(
        counterOffset: Int,
        references: List<AIPReference>,
        baseName: String,
        exportDir: String,
        progress: CountingProgress?,
        dbManager: AIPDBManager,
    ): ExportResult {
        val pdfPageInfos = mutableListOf<PDFPageInfo>()
        val messagelist = mutableListOf<AIPModelMessage>()
        var selectedPagesCounter = counterOffset
        for (reference in references) {
            if (reference.isFolder) {
                if (progress != null) {
                    progress.progress(
                        ++selectedPagesCounter,
                        "Exporting pages for '${reference.title(language = dbManager.language)}'"
                    )
                }
                // Aerodrome folders are labelled by ICAO code and aerodrome name, and other
                // folders by their title. This label is the single section of every page in the
                // folder.
                val section =
                    if (isAerodromeFolderReference(reference=reference)) {
                        val icao = getAerodromeICAOExtracts(aipReference = reference)
                        "${icao.icaoCode} ${icao.aerodromeName}"
                    } else {
                        reference.title(language = dbManager.language)
                    }
                val descendingReferences = getAipDBManager().childReferencesOfFolder(reference.childId)
                // Child folders are skipped here, so only the folder's page children are added.
                descendingReferences.forEach { childReference ->
                    if (!childReference.isFolder) {
                        addPdfPageInfoOfPages(pdfPageInfos = pdfPageInfos, sections = listOf(section), reference = childReference)
                    }
                }
            } else {
                if (progress != null) {
                    progress.progress(
                        ++selectedPagesCounter,
                        "Exporting page for '${reference.title(language = dbManager.language)}'"
                    )
                }
                addPdfPageInfoOfPages(pdfPageInfos = pdfPageInfos, sections = emptyList(), reference = reference)
            }
        }
        val targetPath =
            aipPageExporter.exportPageImagesAsPDF(
                baseName = baseName,
                exportDir = exportDir,
                pageImgFitWidth = pageImgFitWidth,
                pageImgFitHeight = pageImgFitHeight,
                pdfPageInfos = pdfPageInfos,
                messagelist = messagelist
            )
        // When progress is reported, messages are only returned in the result and not added to the
        // model.
        if (progress == null) {
            addMessages(messages = messagelist)
        }
        return ExportResult(
            targetPath = targetPath,
            messages = messagelist
        )
    }

    /**
     * Imports the page rotations and the page geo references of the given auxiliary model metadata
     * and collects the names of the imported, skipped, invalid and deleted geo references.
     */
    private fun importAuxModelMetadata(
        auxModelMetadata: AuxModelMetadata,
        importedNames: MutableList<String>,
        skippedNames: MutableList<String>,
        invalidNames: MutableList<String>,
        deletedNames: MutableList<String>,
        dbManager: AIPDBManager
    ) {
        // A failing rotation update is logged and skipped, so the remaining rotations and the geo
        // references are still imported.
        auxModelMetadata.pageRotations?.forEach { rot ->
            try {
                getAipDBManager().updatePageRotation(rotationOffset = rot.rotationOffset, pageId = rot.pageId)
            } catch (e: Exception) {
                // Log error but continue with other imports
                log.error(e) { "Exception: ${e.message}" }
            }
        }

        auxModelMetadata.pageGeoInfos.forEach { agr ->
            if (isValid(geoReference = agr)) {
                // An existing geo reference is replaced only when overwrite on import is enabled.
                // Otherwise only pages without one receive it.
                if (getAipModelState().value.geoRefOverwriteOnImport || getAipDBManager().pageGeoInfo(pageId = agr.info.permPageId) == null) {
                    dbManager.setGeoReferenceOfPage(pageId = agr.info.permPageId, protoGeoReference = agr)
                    // The page rotation is aligned with the rotation stored in the imported geo
                    // reference.
                    getAipDBManager().page(pageId = agr.info.permPageId)?.also { page ->
                        if (agr.info.rotationOffset != page.rotationOffset)
                            getAipDBManager().updatePageRotation(rotationOffset = agr.info.rotationOffset, pageId = page.id)
                    }
                    importedNames.add(agr.name)
                } else {
                    skippedNames.add(agr.name)
                }
            } else {
                invalidNames.add(agr.name)
            }
        }
        // Deleting happens only in overwrite mode. Stored geo infos whose id is not a permPageId
        // in this import are removed, so afterwards the database matches the imported set.
        if (getAipModelState().value.geoRefOverwriteOnImport) {
            // remove obsolete entries after import
            val newPageGeoInfosMap = auxModelMetadata.pageGeoInfos.map { it.info.permPageId to it }.toMap()
            getAipDBManager().getAllPageGeoInfos().forEach { pageGeoInfo ->
                if (!newPageGeoInfosMap.containsKey(pageGeoInfo.id)) {
                    getAipDBManager().deletePageGeoInfo(pageGeoInfo.id)
                    deletedNames.add(pageGeoInfo.name)
                }
            }
        }
    }


    // Accepts only the aerodrome pages
    private fun aerodromeModelFilter(reference: AIPReference): Boolean =
        isAerodromePageReference(reference)
}
