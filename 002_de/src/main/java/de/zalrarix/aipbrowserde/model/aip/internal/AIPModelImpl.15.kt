package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.AIPPageExporter
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.Version
import de.zalrarix.aipbrowserde.model.aip.internal.meta.coreModelMetadataVersion
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrEntryURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrEntryURL
import de.zalrarix.core.logging.Logger
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent

class AIPModelImpl : KoinComponent, AIPModel {

    companion object {
        private val log: Logger = getLogger {}
    }

    private val aipPageExporter: AIPPageExporter
    /**
     * ignoreUnknownKeys accepts fields added by newer minor versions. coerceInputValues replaces
     * nulls or unknown enum values with defaults where a default exists. explicitNulls = false
     * lets missing fields read as null and leaves nulls out when encoding.
     */
    private val jsonFormat: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }
    private val aipImporter: AIPImporter

    /**
     * Reading this before it is assigned throws. It is used in the incompatible-version message.
     */
    private lateinit var softwareUpdateUrl: String

    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper

    // ----------------------------------------------------------------------------------------------

    private fun databaseUpdateNecessary(
        messages: MutableList<AIPModelMessage>,
        pageLoadingError: Boolean = false,
    ) {
        try {
            // The root reference is read before the effective dates are refreshed.
            val currentRootReference = getAipDBManager().rootReference

            // A failed lookup, such as having no network, is only reported for blocking. The date
            // properties then keep whatever value they held before, and if only the IFR lookup
            // fails, the new VFR date is still kept.
            try {
                getAipDBManager().latestEffectiveVfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(vfrEntryURL)
                getAipDBManager().latestEffectiveIfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(ifrEntryURL)
            } catch (ex: Exception) {
                checkForBeingBlocked(ex, messages)
            }

            val latestEffectiveVfrIsoDateVfr = getAipDBManager().latestEffectiveVfrIsoDate

            val currentEffectiveIsoDate = getAipDBManager().effectiveIsoDateOfRootReference

            // Only the VFR date decides whether an update is due. The IFR date is stored but not
            // compared.
            val noEffectiveCheck = latestEffectiveVfrIsoDateVfr == null
            val noDatabase = currentRootReference == null || currentEffectiveIsoDate == null
            val newerDatabase =
                currentEffectiveIsoDate != null &&
                        latestEffectiveVfrIsoDateVfr != null &&
                        latestEffectiveVfrIsoDateVfr > currentEffectiveIsoDate

            if (pageLoadingError ||
                noEffectiveCheck ||
                noDatabase ||
                newerDatabase) {

                val text = when {
                    noEffectiveCheck -> "The effective date of the current AIP database could not be checked.<br>" +
                            "Maybe you don't have a network connection."
                    pageLoadingError -> "A page could not be loaded."
                    noDatabase -> "A valid local AIP database does not seem to exist yet."
                    newerDatabase -> "A newer version of the AIP is available. The effective date of your current version is " +
                            "<b>${currentEffectiveIsoDate}</b> " +
                            "but the latest version is from <b>${latestEffectiveVfrIsoDateVfr}</b>."

                    else -> ""
                }

                if (noEffectiveCheck) {
                    messages += AIPModelMessage(
                        AIPModelMessageType.WARNING,
                        "AIP update",
                        "!!! Checking of AIP database failed !!!<br>" + text)
                }
            }

        } catch (ex: Exception) {
            messages += AIPModelMessage(
                AIPModelMessageType.ERROR,
                "AIP update",
                "Something unexpected went wrong when checking for necessary database updates: ${ex.message}")
            log.error(ex) { "Exception:" }
        }
    }

    private fun checkGeoInfoConsistency(messages: MutableList<AIPModelMessage>) {

        val updateList = getAipDBManager().allGeoInfosWhichNeedUpdates

        // All outdated geo-infos go into one ERROR message, with one line each. If the list is
        // empty, no message is added.
        if (updateList.isNotEmpty()) {
            val listAsString = updateList.joinToString("<br>") { item -> checkGeoInfoConsistencyItem(item) }
            messages += AIPModelMessage(
                AIPModelMessageType.ERROR,
                "AIP update",
                "<b>One or more page geo-infos are outdated!</b><br>" +
                        "Make sure you have enabled <i>automatic updates</i> and <i>overwrite</i> in the AIP update settings.<br><br>"
                        + listAsString)
        }
    }

    // ----------------------------------------------------------------------------------------------

    override fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        icaoCode: String?,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        preTransformImages: Boolean,
        verbose: Boolean,
        writeToFile: Boolean,
    ): Pair<String, Map<Path, ByteArray>> =

        aipPageExporter.exportCroppedGeoreferencedPageImage(
            baseName,
            icaoCode,
            exportDir,
            pageImageBytes,
            geoRef,
            geoRefType,
            messagelist,
            preTransformImages,
            verbose,
            writeToFile,
        )

    // ----------------------------------------------------------------------------------------------

    // Stores the received core model metadata file and imports it into the database.
    private fun collectAIPCoreModelFromServerAction(systemCoreModelMetadataFileOkioPath: okio.Path,
                                                    fileSystem: okio.FileSystem,
                                                    resourceData: ByteArray?) {
        // A null payload is ignored, so nothing is written, nothing is imported and no message is
        // added.
        if (resourceData != null) {
            // The parent directories are created first because opening the sink fails if they are
            // missing.
            systemCoreModelMetadataFileOkioPath.parent?.let { fileSystem.createDirectories(it) }

            fileSystem.sink(systemCoreModelMetadataFileOkioPath)
                .buffer().use { sink ->
                    sink.write(
                        resourceData
                    )
                }

            // The file is written before the import, so the stored copy stays even if the import
            // does not succeed.
            importCoreModelMetadataFromJsonString(resourceData.decodeToString())

            addMessage(
                AIPModelMessageType.INFO,
                title = "Initialization",
                text = "<b>The AIP core model was updated.</b><br>You may have to re-create your exported trip-kits."
            )
        }
    }

    private fun collectAIPCoreModelFromServerError(message: String) {
        addMessage(
            AIPModelMessageType.ERROR,
            title = "Initialization",
            text = message
        )
    }

    // ----------------------------------------------------------------------------------------------

    // Reports the reset progress in the given language.
    private fun doIt(progress: CountingProgress, lang: AIPLang, counter: Int, deMsg: String, enMsg: String) {
        // Every language other than DE gets the English text.
        progress.progress(counter, if (lang == AIPLang.DE) deMsg else enMsg)
    }

    // ----------------------------------------------------------------------------------------------

    private fun importCoreModelMetadataTransaction(jsonString: String, dbManager: AIPDBManager) {

        // The version is decoded on its own first, so the full model is only decoded once it is
        // known to be compatible. ignoreUnknownKeys lets this read just the version field.
        val versionFormat = jsonFormat.decodeFromString<Version>(jsonString)
        val metaFileSemVer = SemVer.parse(versionFormat.version)

        // The major version must match and the minor may not be newer, and the patch level is
        // ignored. With a supported version of 2.3, files 2.0 to 2.3 are imported, while 2.4 and
        // 3.0 are rejected.
        if (metaFileSemVer.major == coreModelMetadataVersion.major
            && metaFileSemVer.minor <= coreModelMetadataVersion.minor) {

            val coreModelMetadata = jsonFormat.decodeFromString<CoreModelMetadata>(jsonString)

            // Retrieve rotated pages from the current database; their rotation is restored in the end.
            val allRotatedPagesBeforeUpdate = dbManager.allRotatedPages
            // The database is cleared fully and rebuilt from the metadata. Nothing from the old
            // tables survives except the rotations saved above.
            dbManager.deleteAllFolders()
            dbManager.deleteAllPages()

            dbManager.deleteAllReferences()

            coreModelMetadata.folders.forEach {
                dbManager.insertOrReplaceFolder(
                    it.id,
                    it.parentId,
                    it.effectiveIsoDate,
                    false
                )
            }
            coreModelMetadata.pages.forEach {
                dbManager.insertOrReplacePage(
                    it.id,
                    it.effectiveIsoDate,
                    it.modifIsoDate,
                    it.headline,
                    it.rotationOffset)
            }
            // References are inserted last, after the folders and pages whose ids they link as
            // parent and child.
            coreModelMetadata.references.forEach {
                dbManager.insertOrReplaceReference(
                    it.refId,
                    it.parentId,
                    it.childId,
                    it.childIndex,
                    it.title_de,
                    it.title_en,
                    it.isFolder,
                    it.pageIndex
                )
            }
            // This must run after the page inserts, or insertOrReplacePage would overwrite the
            // restored rotation.
            allRotatedPagesBeforeUpdate.forEach { page ->
                dbManager.updatePageRotation(page.rotationOffset.toInt(), page.id)
            }

            log.debug { "AIP core model stored in database." }

        } else {
            addMessage(
                AIPModelMessageType.ERROR,
                title = "Initialization",
                text = "AIP core model is not compatible " +
                        "with current software version.<br>Please update to the latest version from:<br>" +
                        "<i>$softwareUpdateUrl</i>"
            )
        }
    }

    // ----------------------------------------------------------------------------------------------

    private fun exportDiffIsDirectAerodromePage(pageId: String): Boolean {
        return this.aipMetaModelWrapper.isDirectAerodromePage(pageId)
    }

    // ----------------------------------------------------------------------------------------------

    // Stores the received initial database config file.
    private fun collectInitialDatabaseFromServerAction(systemDatabaseConfigFileOkioPath: okio.Path,
                                                       fileSystem: okio.FileSystem,
                                                       resourceData: ByteArray?) {
        // The directories are created even when no data arrived.
        systemDatabaseConfigFileOkioPath.parent?.let { fileSystem.createDirectories(it) }

        if (resourceData != null) {
            fileSystem.sink(systemDatabaseConfigFileOkioPath)
                .buffer().use { sink ->
                    sink.write(
                        resourceData
                    )
                }
            log.debug { "Initial database config retrieved from server." }
        }
    }

    private fun collectInitialDatabaseFromServerError(message: String) {
        addMessage(
            AIPModelMessageType.WARNING,
            title = "Initialization",
            text = message
        )
    }
}
