/*
 * Persists a scraped aeronautical publication in a SQLDelight database and offers read, write and
 * traversal operations over it. The stored data covers folders, pages, the references linking
 * them, images, current links, per-page geo-referencing and key/value settings. At construction, a
 * JSON config file decides whether the existing database file matches the current schema version;
 * otherwise the database is recreated, and the config is then rewritten. Scraping code never holds
 * the database: collectAIPCoreModelFromOrigin, resolveFolder and resolvePage pass it bound insert
 * functions of this class and run it inside a transaction. Images pass through reEncoded before
 * storage, settings are strings in a property table read back with defaults, and dispose closes
 * the one driver every member uses.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import de.zalrarix.aipbrowserde.AIPDatabase
import de.zalrarix.aipbrowserde.AIPDeprecatedHighResImage
import de.zalrarix.aipbrowserde.AIPGeoRefPointTuple
import de.zalrarix.aipbrowserde.AIPHighResImage
import de.zalrarix.aipbrowserde.AIPHighResImageOrigChecksum
import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPPageGeoInfo
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.AIPThumbnailImage
import de.zalrarix.aipbrowserde.AipdeQueries
import de.zalrarix.aipbrowserde.model.aip.AIPConfig
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.ReferenceVisitor
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPType
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.GetFolderChildIdForChildIndex
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceCurrentLink
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceFolder
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplacePage
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceReference
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceThumbnailImage
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ifrEntryURL
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.resolveAbsolutePermaLink
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.vfrEntryURL
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.compose.images.EncodedImageFormat
import de.zalrarix.compose.images.reEncodeToBytes
import de.zalrarix.core.checksums.Checksum
import de.zalrarix.core.files.isJPEG
import de.zalrarix.core.files.isPDF
import de.zalrarix.core.files.isPNG
import de.zalrarix.core.files.okio.writeString
import de.zalrarix.core.logging.logging
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * The instance owns the SqlDriver created in init, and every member reads or writes through
 * queries on it until dispose closes it.
 */
@OptIn(ExperimentalTime::class)
class AIPDBManager(
    databaseDriverFactory: DatabaseDriverFactory,
    private val imageDatabaseFormat: ImageDatabaseFormat,
    configFile: String,
    dbFile: String,
    aipVariant: AIPVariant
) {

    companion object {
        private val log = logging()
    }

    /**
     * Compared with localDatabaseVersion from the config file in init; raising it, e.g. from 5 to
     * 6, makes the next start delete and recreate an existing database, since the config written
     * on the previous start still says 5.
     */
    private val CURRENT_DATABASE_SCHEMA_VERSION: Long = 5L

    // properties are stored in a table using keys stored in these constants
    private val AIP_DATABASE_VERSION_KEY: String = "aipDatabaseVersion"
    private val AIP_LANGUAGE_KEY: String = "aipLanguage"
    private val AIP_LAST_TOC_RELOAD_KEY: String = "aipLastTocReload"

    /**
     * Hold the newest effective date seen per AIP type; latestKnownEffectiveIsoDate chooses
     * between them, while updateAllPageGeoInfoEffectiveIsoDate reads only the VFR one.
     */
    private val AIP_VFR_LATEST_EFFECTIVE_ISO_DATE_KEY: String = "aipVfrLatestEffectiveIsoDate"
    private val AIP_IFR_LATEST_EFFECTIVE_ISO_DATE_KEY: String = "aipIfrLatestEffectiveIsoDate"

    /**
     * Each geo-reference switch is stored as the string form of a Boolean; the matching getter
     * further down supplies the value used while its key is absent.
     */
    private val AIP_GEOREF_VFRNAV_KEY: String = "aipGeoRefVfrNav"
    private val AIP_GEOREF_SIMPLEVFR_KEY: String = "aipGeoRefSimpleVfr"
    private val AIP_GEOREF_ESRI_KEY: String = "aipGeoRefEsri"
    private val AIP_GEOREF_TIFF_KEY: String = "aipGeoRefTiff"
    private val AIP_GEOREF_PDF_KEY: String = "aipGeoRefPdf"
    private val AIP_GEOREF_MPCOPILOT_KEY: String = "aipGeoRefMpCoPilot"
    private val AIP_GEOREF_PRE_TRANSFORM_IMAGES_KEY: String = "aipGeoRefPreTransformImages"
    private val AIP_GEOREF_OVERWRITE_ON_IMPORT_KEY: String = "aipGeoRefOverwriteOnImport"
    private val AIP_GEOREF_AUTOMATIC_IMPORT_KEY: String = "aipGeoRefAutomaticImport"

    private val SystemFileSystem = FileSystem.SYSTEM

    /**
     * Only VFR selects the VFR entry URL; any other variant uses the IFR one. The URL seeds a full
     * import and the root's current link after a reset.
     */
    private val aipEntryURL = if (aipVariant == AIPVariant.VFR) vfrEntryURL else ifrEntryURL

    /**
     * Lenient decoding: ignoreUnknownKeys and coerceInputValues let a config file with extra
     * fields, or null or unknown enum values, still decode with defaults, and explicitNulls =
     * false leaves null properties out when the config is written.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Used only for high-res images, to record a hex checksum of the bytes as received, before any
     * re-encoding.
     */
    private val checksum = Checksum()

    /**
     * Replaced at the end of init by a config carrying the current schema version, whatever was
     * read from disk.
     */
    private var config: AIPConfig

    private val databaseDriver: SqlDriver
    private val database: AIPDatabase
    /**
     * Internal so code in the same module can run generated queries directly, without the wrappers
     * below.
     */
    internal val queries: AipdeQueries

    init {
        // read configuration file
        val dbFilePath = dbFile.toPath()
        val configFilePath = configFile.toPath()
        if (SystemFileSystem.exists(configFilePath)) {
            log.debug { "Reading configuration from '$configFilePath'." }
            // Any decode failure, such as malformed JSON, falls back to AIPConfig(1), the same
            // default used when the file is missing.
            config = SystemFileSystem.source(configFilePath).buffer().use {
                try {
                    jsonFormat.decodeFromString(AIPConfig.serializer(), it.readUtf8())
                } catch (e: Exception) {
                    AIPConfig(1)
                }
            }
        } else {
            config = AIPConfig(1)
        }
        // open or create database file
        databaseDriver = databaseDriverFactory.createDatabaseDriver(dbFile)
        database = AIPDatabase(databaseDriver)
        queries = database.aipdeQueries

        // reset database if necessary
        val currentDatabaseVersion = CURRENT_DATABASE_SCHEMA_VERSION
        // Example: the config says version 4, the code says 5 and the file exists, so the file is
        // deleted and the schema created again; a missing file always gets a fresh schema, and a
        // matching version keeps the data.
        if (SystemFileSystem.exists(dbFilePath)) {
            if (config.localDatabaseVersion.toLong() == currentDatabaseVersion) {
                log.debug { "Using existing AIP database '$dbFilePath'." }
            } else {
                SystemFileSystem.delete(dbFilePath)
                AIPDatabase.Schema.create(databaseDriver)
                log.info { "Re-created new AIP database '$dbFilePath'." }
            }
        } else {
            AIPDatabase.Schema.create(databaseDriver)
            log.debug { "Created new AIP database '$dbFilePath'." }
        }
        // write back some configuration data
        queries.insertOrReplaceProperty(AIP_DATABASE_VERSION_KEY, currentDatabaseVersion.toString())

        // create/overwrite configuration file
        log.debug { "Writing configuration to '$configFilePath'." }
        config = AIPConfig(localDatabaseVersion = currentDatabaseVersion.toInt())
        // The config on disk is always overwritten, so the next start compares against the version
        // just set up.
        configFilePath.writeString(jsonFormat.encodeToString(AIPConfig.serializer(), config))
    }

    // AIPDB API for accessing the AIP core model and meta data

    val rootReference: AIPReference?
        get() = queries.getRootReference().executeAsOneOrNull()

    /**
     * The root reference's childId names the top folder; the result is null if there is no root
     * reference or its folder row is missing.
     */
    val effectiveIsoDateOfRootReference: String?
        get() = rootReference?.let { rootReference ->
            queries.getFolder(rootReference.childId).executeAsOneOrNull()?.effectiveIsoDate
        }

    val allFolders get() = queries.getAllFolders().executeAsList()

    val allPages get() = queries.getAllPages().executeAsList()

    val allReferences get() = queries.getAllReferences().executeAsList()

    val allRotatedPages get() = queries.getAllRotatedPages().executeAsList()

    val allPageGeoInfos get() = queries.getAllPageGeoInfos().executeAsList()

    val allGeoInfosWhichNeedUpdates get() = queries.getAllGeoInfosWhichNeedUpdates().executeAsList()

    /**
     * Builds the in-memory form from one stored row plus a separate query for its reference
     * points; Long columns are narrowed with toInt, so values beyond Int range would wrap.
     */
    fun asAIPPageGeoReference(agi: AIPPageGeoInfo): AIPPageGeoReference = AIPPageGeoReference(
        name = agi.name,
        info = GeoInfo(
            permPageId = agi.id,
            effectiveIsoDate = agi.effectiveIsoDate,
            modifIsoDate = agi.modifIsoDate,
            checksumAlgorithm = agi.checksumAlgorithm,
            checksumHexValue = agi.checksumHexValue,
            invScale = agi.invScale.toInt(),
            rotationOffset = agi.rotationOffset.toInt(),
            pageImgWidth = agi.pageImgWidth.toInt(),
            pageImgHeight = agi.pageImgHeight.toInt(),
            cropMinX = agi.cropMinX.toInt(),
            cropMinY = agi.cropMinY.toInt(),
            cropMaxX = agi.cropMaxX.toInt(),
            cropMaxY = agi.cropMaxY.toInt()
        ),
        refPoints = geoRefPointTuples(agi.id).map { r ->
            GeoRefPoint(r.longitude, r.latitude, r.x, r.y)
        }.toPersistentList(),
    )

    /**
     * Runs the page list and the per-page point queries in one transaction, so the result reflects
     * one consistent state of the tables.
     */
    val allAIPPageGeoReferences
        get() = runInsideTransactionWithResult {
            allPageGeoInfos.map { agi -> asAIPPageGeoReference(agi) }
        }

    /**
     * Defaults to VFR and returns the stored property, which stays null until something has
     * written it.
     */
    fun latestKnownEffectiveIsoDate(aipType: AIPType = AIPType.VFR): String? = when (aipType) {
        AIPType.VFR -> latestEffectiveVfrIsoDate
        AIPType.IFR -> latestEffectiveIfrIsoDate
    }

    fun childReferencesOfFolder(folderId: String): List<AIPReference> =
        queries.getChildReferencesOfFolder(folderId).executeAsList()

    fun page(id: String): AIPPage? = queries.getPage(id).executeAsOneOrNull()

    /**
     * The rotation is widened to Long for the column, and the update's QueryResult is handed back
     * unchanged.
     */
    fun updatePageRotation(rotationOffset: Int, id: String): QueryResult<Long> =
        queries.updatePageRotation(rotationOffset.toLong(), id)

    fun folderChildIdForChildIndex(folderId: String, childIndex: Int): String? =
        queries.getFolderChildIdForChildIndex(folderId, childIndex.toLong()).executeAsOneOrNull()

    fun thumbnailImage(id: String): AIPThumbnailImage? =
        queries.getThumbnailImage(id).executeAsOneOrNull()

    fun highResImage(id: String): AIPHighResImage? =
        queries.getHighResImage(id).executeAsOneOrNull()

    fun deprecatedHighResImage(id: String): AIPDeprecatedHighResImage? =
        queries.getDeprecatedHighResImage(id).executeAsOneOrNull()

    fun updateDeprecatedHighResImageOffset(xOffset: Int, yOffset: Int, id: String): QueryResult<Long> =
        queries.updateDeprecatedHighResImageOffset(xOffset.toLong(), yOffset.toLong(), id)

    fun pageGeoInfo(id: String): AIPPageGeoInfo? = queries.getPageGeoInfo(id).executeAsOneOrNull()

    fun pageGeoReference(id: String): AIPPageGeoReference? =
        queries.getPageGeoInfo(id).executeAsOneOrNull()?.let { asAIPPageGeoReference(it) }

    fun geoRefPointTuples(permPageId: String): List<AIPGeoRefPointTuple> =
        queries.getGeoRefPointTuple(permPageId).executeAsList()

    fun referenceForPageIndex(pageIndex: Int): AIPReference? =
        queries.getReferenceForPageIndex(pageIndex.toLong()).executeAsOneOrNull()

    fun referenceForMaxPageIndex(): AIPReference? =
        queries.getReferenceForMaxPageIndex().executeAsOneOrNull()

    fun referencesForChildId(childId: String): List<AIPReference> =
        queries.getReferenceForChildId(childId).executeAsList()

    /**
     * executeAsOne throws when the query yields no row, so id must name an existing folder.
     */
    fun isFolderResolved(id: String): Boolean =
        queries.isFolderResolved(id).executeAsOne()

    fun updateFolderIsResolved(isResolved: Boolean, id: String): QueryResult<Long> =
        queries.updateFolderIsResolved(isResolved, id)

    fun highResImageOrigChecksum(id: String): AIPHighResImageOrigChecksum? =
        queries.getHighResImageOrigChecksum(id).executeAsOneOrNull()

    //
    // query functions for exploring the AIP hierarchy.

    fun pathToReference(reference: AIPReference): List<AIPReference> {
        // Collected leaf-first while walking upward, then reversed at the end so the result starts
        // at the root and ends with the given reference.
        val inversePathToReference = mutableListOf<AIPReference>()
        // A transaction keeps the chain of folder and reference lookups consistent while the walk
        // climbs.
        queries.transaction {
            var currentReference: AIPReference? = reference
            while (currentReference != null) {
                inversePathToReference.add(currentReference)
                // Climbs one level: parentId names a folder, and the reference pointing to that
                // folder becomes the next element. The loop ends when parentId is null or either
                // lookup finds no row.
                currentReference = currentReference.parentId?.let { parentId ->
                    queries.getFolder(parentId).executeAsOneOrNull()?.let { parentFolder ->
                        queries.getReferenceTo(parentFolder.id).executeAsOneOrNull()
                    }
                }
            }
        }
        return inversePathToReference.reversed()
    }

    /**
     * Descends from a folder to its first child until a page reference is reached; null input
     * starts at the root. E.g. root folder, then first subfolder, then its first page returns that
     * page. first() throws on a folder without children, and executeAsOne throws if the folder row
     * is missing.
     */
    fun closestPageReference(reference: AIPReference?): AIPReference? =
        when {
            reference == null -> rootReference?.let { closestPageReference(it) }
            reference.isFolder -> {
                val folder = queries.getFolder(reference.childId).executeAsOne()
                closestPageReference(childReferencesOfFolder(folder.id).first())
            }

            else -> reference
        }

    /**
     * The title is passed twice, once for each of the two title parameters of the query. Several
     * hits are accepted only when all are page references to one child, and then the first is
     * returned.
     */
    fun referenceForTitle(title: String): AIPReference? {
        val references = queries.getReferencesForTitle(title, title).executeAsList()
        when (references.size) {
            0 -> {
                return null
            }

            1 -> {
                return references.first()
            }

            else -> {
                // Example: three page references with childIds P, P, P give the first one; P then
                // Q gives null, and so does any folder among the hits.
                var validReference: AIPReference? = null
                var parentId: String? = null
                for (reference in references) {
                    if (reference.isFolder) {
                        return null
                    } else {
                        if (parentId == null) {
                            validReference = reference
                            parentId = reference.childId
                        } else if (parentId == reference.childId) {
                            // skip this reference as it points to the same child
                        } else {
                            return null
                        }
                    }
                }
                return validReference
            }
        }
    }

    /**
     * A blank pattern returns an empty list without querying. Otherwise the pattern is wrapped in
     * % for a substring match, run against the German query only for DE and the English one for
     * any other language, with a fixed 99L argument, then filtered and trimmed to
     * maxNumReferences.
     */
    fun referencesForPattern(pattern: String, maxNumReferences: Int, selectOnlyAerodromePages: Boolean): List<AIPReference> {
        if (pattern.isNotBlank()) {
            val allReferences = when (language) {
                AIPLang.DE -> queries.getReferencesForPatternDE("%$pattern%", 99L).executeAsList()
                else -> queries.getReferencesForPatternEN("%$pattern%", 99L).executeAsList()
            }
            // Aerodrome filtering keeps only pages more than four levels deep whose second path
            // element, just below the root, has the English title "AD Aerodromes". pathToReference
            // runs once per hit, so the cost grows with the number of matches.
            return if (selectOnlyAerodromePages) {
                allReferences.filter { r ->
                    if (r.isFolder) {
                        false
                    } else {
                        val path = pathToReference(r)
                        if (path.size > 4) {
                            path[1].title_en == "AD Aerodromes"
                        } else {
                            false
                        }
                    }
                }.take(maxNumReferences)
            } else {
                allReferences.take(maxNumReferences)
            }
        } else {
            return listOf()
        }
    }

    /**
     * Depth-first pre-order walk starting at the root; nothing is visited if there is no root
     * reference.
     */
    fun visitAllReferences(visitor: ReferenceVisitor) {
        rootReference?.let {
            doVisitAllReferences(it, mutableListOf(), visitor)
        }
    }

    /**
     * Returns false once the visitor has returned false anywhere in this subtree, which breaks
     * every enclosing loop and ends the whole walk.
     */
    private fun doVisitAllReferences(
        reference: AIPReference,
        pathToReference: MutableList<AIPReference>,
        visitor: ReferenceVisitor
    ): Boolean {
        // The same mutable list is passed to every visit and changed afterwards, so a visitor must
        // copy it to keep a path.
        pathToReference.add(reference)
        var continueVisits = visitor.visit(reference, pathToReference)
        // A false result from the visitor, on a folder or a page, ends the entire walk, not just
        // this subtree.
        if (continueVisits && reference.isFolder) {
            val children = queries.getChildReferencesOfFolder(reference.childId).executeAsList()
            for (childReference in children) {
                if (!doVisitAllReferences(childReference, pathToReference, visitor)) {
                    continueVisits = false
                    break
                }
            }
        }
        // Pops this reference so the list matches the parent's path again when control returns.
        pathToReference.removeAt(pathToReference.lastIndex)
        return continueVisits
    }

    //
    // multi query functions for removing the core model and geo infos

    fun purgeAIPCoreModel() {
        // sequential running of the following query functions is wrapped inside a single transaction
        queries.transaction {
            // Removes all scraped structure plus the link and thumbnail caches; high-res images,
            // geo infos and properties stay in place.
            queries.deleteAllReferences()
            queries.deleteAllFolders()
            queries.deleteAllPages()
            queries.deleteAllThumbnailImages()
            queries.deleteAllCurrentLinks()
        }
    }

    fun purgeAIPGeoInfos() {
        // sequential running of the following query functions is wrapped inside a single transaction
        queries.transaction {
            // Geo infos and their points are cleared together, so no points remain without a page
            // info.
            queries.deleteAllPageGeoInfos()
            queries.deleteAllGeoRefPointTuples()
        }
    }

    fun resetLinkResolution() {
        queries.transaction {
            // Marks every folder unresolved and drops cached links and thumbnails, so
            // resolveFolder fetches them again.
            queries.resetAllFolderIsResolved()
            queries.deleteAllCurrentLinks()
            queries.deleteAllThumbnailImages()
            // The root link is restored to the entry URL, because currentLinkForId would otherwise
            // fall back to the permalink for it.
            rootReference?.let {
                queries.insertOrReplaceCurrentLink(it.childId, aipEntryURL)
            }
        }
    }

    fun collectAIPCoreModelFromOrigin(
        resolveAllFolders: (
            entryURL: String,
            insertFolder: InsertOrReplaceFolder,
            insertPage: InsertOrReplacePage,
            insertReference: InsertOrReplaceReference,
            importProgress: ImportProgress,
            doResolveDeepLevels: Boolean
        ) -> String,
        importProgress: ImportProgress
    ) {
        // Everything the callback inserts and the new lastTOCReload commit together; if the
        // callback throws, the transaction rolls back and the previous reload time stays.
        runInsideTransaction {
            // The String returned by the callback is ignored, and doResolveDeepLevels is always
            // true here.
            resolveAllFolders(
                aipEntryURL,
                ::insertOrReplaceFolder,
                ::insertOrReplacePage,
                ::insertOrReplaceReference,
                importProgress,
                true
            )

            lastTOCReload = Clock.System.now()
        }
    }

    fun resolveFolder(
        id: String,
        resolveFolderLinksAndThumbnails: (
            currentLink: String,
            insertCurrentLink: InsertOrReplaceCurrentLink,
            insertThumbnailImage: InsertOrReplaceThumbnailImage,
            getFolderChildIdForChildIndex: GetFolderChildIdForChildIndex,
        ) -> Unit
    ) {
        runInsideTransaction {
            // The flag is checked and set in the same transaction, so a callback that throws
            // leaves the folder unresolved, and the next call tries again.
            if (!isFolderResolved(id)) {
                resolveFolderLinksAndThumbnails(
                    currentLinkForId(id),
                    ::insertOrReplaceCurrentLink,
                    ::insertOrReplaceThumbnailImage,
                    ::folderChildIdForChildIndex
                )
                updateFolderIsResolved(true, id)
            }
        }
    }

    fun resolvePage(
        id: String,
        resolvePage: (
            currentLink: String,
            insertPage: InsertOrReplacePage,
            rotationOffset: Int
        ) -> Unit,
        rotationOffset: Int
    ) {
        // Unlike resolveFolder, no resolved flag is checked, so every call runs the callback again
        // and replaces the page.
        runInsideTransaction {
            resolvePage(
                currentLinkForId(id),
                ::insertOrReplacePage,
                rotationOffset
            )
        }
    }

    /**
     * Prefers the link stored while resolving the parent folder; without one,
     * resolveAbsolutePermaLink derives it from the id.
     */
    fun currentLinkForId(id: String): String =
        queries.getCurrentLinkForId(id).executeAsOneOrNull()?.currentLink
            ?: resolveAbsolutePermaLink(id)

    fun setGeoReferenceOfPage(pagePermId: String, geoReference: AIPPageGeoReference?) {
        runInsideTransaction {
            // The old info and points are always deleted first, so passing null simply removes the
            // page's geo-reference.
            deletePageGeoInfo(pagePermId)
            if (geoReference != null) {
                // A mismatch throws IllegalArgumentException, which rolls back the deletion above
                // as well.
                require(pagePermId == geoReference.info.permPageId)
                for (r in geoReference.refPoints) {
                    queries.insertOrReplaceGeoRefPointTuple(
                        id = null,
                        permPageId = pagePermId,
                        longitude = r.longitude,
                        latitude = r.latitude,
                        x = r.x,
                        y = r.y
                    )
                }
                with(geoReference.info) {
                    queries.insertOrReplacePageGeoInfo(
                        id = pagePermId,
                        name = geoReference.name,
                        effectiveIsoDate = effectiveIsoDate,
                        modifIsoDate = modifIsoDate,
                        checksumAlgorithm = checksumAlgorithm,
                        checksumHexValue = checksumHexValue,
                        invScale = invScale.toLong(),
                        rotationOffset = rotationOffset.toLong(),
                        pageImgWidth = pageImgWidth.toLong(),
                        pageImgHeight = pageImgHeight.toLong(),
                        cropMinX = cropMinX.toLong(),
                        cropMinY = cropMinY.toLong(),
                        cropMaxX = cropMaxX.toLong(),
                        cropMaxY = cropMaxY.toLong()
                    )
                }

            }
        }
    }

    /**
     * The block has this manager as receiver, so it can call members directly; an exception rolls
     * the whole block back.
     */
    fun runInsideTransaction(run: AIPDBManager.() -> Unit) {
        queries.transaction {
            run()
        }
    }

    /**
     * Same as runInsideTransaction, but it returns the block's non-null result.
     */
    fun <R : Any> runInsideTransactionWithResult(run: AIPDBManager.() -> R): R {
        return queries.transactionWithResult {
            run()
        }
    }

    //
    // AIP DB API for manipulating the AIP core model only

    fun deleteAllFolders(): QueryResult<Long> =
        queries.deleteAllFolders()

    fun deleteAllPages(): QueryResult<Long> =
        queries.deleteAllPages()

    fun deleteAllReferences(): QueryResult<Long> =
        queries.deleteAllReferences()

    /**
     * Null stays null and PDF bytes are kept as they are. Other bytes are kept when already in the
     * configured format and re-encoded otherwise, e.g. a JPEG becomes PNG under PNG, or a PNG
     * becomes a JPEG at quality 80 under JPEG.
     */
    private fun ByteArray?.reEncoded(): ByteArray? = when {
        this == null -> {
            null
        }

        isPDF() -> {
            // PDF files are stored unchanged
            this
        }

        else -> {
            when (imageDatabaseFormat) {
                ImageDatabaseFormat.PNG -> if (isPNG()) {
                    this
                } else {
                    reEncodeToBytes(EncodedImageFormat.PNG)
                }

                ImageDatabaseFormat.JPEG -> if (isJPEG()) {
                    this
                } else {
                    reEncodeToBytes(EncodedImageFormat.JPEG, imageQuality = 80)
                }
            }
        }
    }

    //
    // insert a resolved folder

    fun insertOrReplaceFolder(
        id: String,
        parentId: String?,
        effectiveIsoDate: String,
        isResolved: Boolean
    ): QueryResult<Long> =
        queries.insertOrReplaceFolder(
            id = id,
            parentId = parentId,
            effectiveIsoDate = effectiveIsoDate,
            isResolved = isResolved
        )

    //
    // insert a resolved page

    fun insertOrReplacePage(
        id: String,
        effectiveIsoDate: String,
        modifIsoDate: String,
        headline: String,
        rotationOffset: Int
    ): QueryResult<Long> =
        queries.insertOrReplacePage(
            id = id,
            effectiveIsoDate = effectiveIsoDate,
            modifIsoDate = modifIsoDate,
            headline = headline,
            rotationOffset = rotationOffset.toLong()
        )

    //
    // insert a folders thumbnail image, re-encoded to the image database format

    fun insertOrReplaceThumbnailImage(
        id: String,
        image: ByteArray
    ) {
        // imgSize records the size of the bytes as received, not of the re-encoded bytes. An
        // empty array deletes the existing thumbnail instead of storing one.
        if (image.size > 0) {
            queries.insertOrReplaceThumbnailImage(
                id = id,
                imgSize = image.size.toLong(),
                image = image.reEncoded()!!
            )
        } else {
            queries.deleteThumbnailImage(id = id)
        }
    }

    //
    // insert a pages high res image

    fun insertOrReplaceHighResImage(
        id: String,
        effectiveIsoDate: String,
        modifIsoDate: String,
        image: ByteArray
    ) {
        // An empty array removes the image together with its original checksum and any deprecated
        // copy, instead of storing anything.
        if (image.size > 0) {
            // The checksum and imgSize come from the bytes as received, before reEncoded, so they
            // describe the download even when the stored image differs.
            val origChecksum = checksum.hexChecksum(image)
            queries.insertOrReplaceHighResImage(
                id = id,
                effectiveIsoDate = effectiveIsoDate,
                modifIsoDate = modifIsoDate,
                imgSize = image.size.toLong(),
                image = image.reEncoded()!!,
            )
            queries.insertOrReplaceHighResImageOrigChecksum(
                id = id,
                checksumAlgorithm = checksum.algorithm,
                checksumHexValue = origChecksum
            )
        } else {
            queries.deleteHighResImage(id = id)
            queries.deleteHighResImageOrigChecksum(id = id)
            queries.deleteDeprecatedHighResImage(id = id)
        }
    }

    //
    // insert a pages deprecated high res image (which may be rotated or have an offset)

    fun insertOrReplaceDeprecatedHighResImage(
        id: String,
        effectiveIsoDate: String,
        modifIsoDate: String,
        image: ByteArray
    ) {
        // As with the other images, imgSize records the size before re-encoding.
        queries.insertOrReplaceDeprecatedHighResImage(
            id = id,
            effectiveIsoDate = effectiveIsoDate,
            modifIsoDate = modifIsoDate,
            imgSize = image.size.toLong(),
            image = image.reEncoded()!!,
        )
    }

    //
    // insert a reference to a folder or a page

    fun insertOrReplaceReference(
        refId: String,
        parentId: String?,
        childId: String,
        childIndex: Int,
        title_de: String,
        title_en: String,
        isFolder: Boolean,
        pageIndex: Int?
    ): QueryResult<Long> {
        // Int fields are widened to Long for the columns; a null pageIndex stays null.
        return queries.insertOrReplaceReference(
            refId = refId,
            parentId = parentId,
            childId = childId,
            childIndex = childIndex.toLong(),
            title_de = title_de,
            title_en = title_en,
            isFolder = isFolder,
            pageIndex = pageIndex?.toLong()
        )
    }

    //
    // insert a resolved current link

    fun insertOrReplaceCurrentLink(id: String, currentLink: String): QueryResult<Long> =
        queries.insertOrReplaceCurrentLink(id = id, currentLink = currentLink)

    //
    // delete functions

    fun deleteHighResImage(id: String): QueryResult<Long> =
        queries.deleteHighResImage(id)

    /**
     * Removes the page info and its reference points together, both keyed by the page's permanent
     * id.
     */
    fun deletePageGeoInfo(id: String) {
        queries.deletePageGeoInfo(id)
        queries.deletePageGeoRefPointTuples(id)
    }

    /**
     * Sets every page geo info to the latest known VFR date; returns null and changes nothing
     * while that date is unset.
     */
    fun updateAllPageGeoInfoEffectiveIsoDate(): QueryResult<Long>? =
        latestEffectiveVfrIsoDate?.let { queries.updateAllPageGeoInfoEffectiveIsoDate(it) }

    //
    // AIP DB API for manipulating global properties, like last date and time of
    // AIP table of contents re-parsing. In this case the values are stored in
    // the local SQLite database.

    var lastTOCReload: Instant?
        get() = queries.getProperty(AIP_LAST_TOC_RELOAD_KEY).executeAsOneOrNull()?.stringValue?.let {
            // Stored as Instant.toString() and read back with Instant.parse; assigning null stores
            // a null value, and the getter then returns null.
            Instant.parse(it)
        }
        set(value) {
            queries.insertOrReplaceProperty(AIP_LAST_TOC_RELOAD_KEY, value?.toString())
        }

    /**
     * A missing key reads as EN; valueOf throws IllegalArgumentException if the stored string
     * names no AIPLang constant.
     */
    var language: AIPLang
        get() =
            (queries.getProperty(AIP_LANGUAGE_KEY).executeAsOneOrNull()?.stringValue
                ?: AIPLang.EN.toString())
                        .let { AIPLang.valueOf(it) }
        set(value) {
            queries.insertOrReplaceProperty(AIP_LANGUAGE_KEY, value.toString())
        }

    /**
     * toBoolean gives true only for "true", ignoring case, so any other stored string reads as
     * false; an absent key reads as true.
     */
    var useGeoRefVfrNav: Boolean
        get() = queries.getProperty(AIP_GEOREF_VFRNAV_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: true
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_VFRNAV_KEY, value.toString())
        }

    /**
     * Reads as false while unset, like the other switches except VfrNav, OverwriteOnImport and
     * AutomaticImport.
     */
    var useGeoRefSimpleVfr: Boolean
        get() = queries.getProperty(AIP_GEOREF_SIMPLEVFR_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: false
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_SIMPLEVFR_KEY, value.toString())
        }

    var useGeoRefEsri: Boolean
        get() = queries.getProperty(AIP_GEOREF_ESRI_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: false
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_ESRI_KEY, value.toString())
        }

    var useGeoRefTiff: Boolean
        get() = queries.getProperty(AIP_GEOREF_TIFF_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: false
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_TIFF_KEY, value.toString())
        }

    var useGeoRefPdf: Boolean
        get() = queries.getProperty(AIP_GEOREF_PDF_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: false
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_PDF_KEY, value.toString())
        }

    var useGeoRefMpCoPilot: Boolean
        get() = queries.getProperty(AIP_GEOREF_MPCOPILOT_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: false
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_MPCOPILOT_KEY, value.toString())
        }

    var useGeoRefPreTransformImages: Boolean
        get() = queries.getProperty(AIP_GEOREF_PRE_TRANSFORM_IMAGES_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: false
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_PRE_TRANSFORM_IMAGES_KEY, value.toString())
        }

    /**
     * An absent key reads as true.
     */
    var useGeoRefOverwriteOnImport: Boolean
        get() = queries.getProperty(AIP_GEOREF_OVERWRITE_ON_IMPORT_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: true
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_OVERWRITE_ON_IMPORT_KEY, value.toString())
        }

    /**
     * An absent key reads as true here too.
     */
    var useGeoRefAutomaticImport: Boolean
        get() = queries.getProperty(AIP_GEOREF_AUTOMATIC_IMPORT_KEY).executeAsOneOrNull()?.stringValue?.toBoolean()
            ?: true
        set(value) {
            queries.insertOrReplaceProperty(AIP_GEOREF_AUTOMATIC_IMPORT_KEY, value.toString())
        }

    /**
     * No default: the value is null until something writes it.
     */
    var latestEffectiveVfrIsoDate: String?
        get() = queries.getProperty(AIP_VFR_LATEST_EFFECTIVE_ISO_DATE_KEY).executeAsOneOrNull()?.stringValue
        set(value) {
            queries.insertOrReplaceProperty(AIP_VFR_LATEST_EFFECTIVE_ISO_DATE_KEY, value)
        }

    var latestEffectiveIfrIsoDate: String?
        get() = queries.getProperty(AIP_IFR_LATEST_EFFECTIVE_ISO_DATE_KEY).executeAsOneOrNull()?.stringValue
        set(value) {
            queries.insertOrReplaceProperty(AIP_IFR_LATEST_EFFECTIVE_ISO_DATE_KEY, value)
        }

    //
    // Cleanup

    fun dispose() {
        // Every member goes through this driver, so the instance must not be used after this call.
        databaseDriver.close()
    }
}
