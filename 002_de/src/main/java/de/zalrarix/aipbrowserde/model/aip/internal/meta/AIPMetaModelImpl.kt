/*
 * Builds an in-memory index of one AIP variant's metadata from two inputs. The core model holds
 * folders, pages and the references that link them into a tree under one root reference. The
 * auxiliary model holds page geo-infos, page rotations and aerodrome locations. Both come from
 * files, or the core model is collected from a server. Construction runs initializeModel: it fills
 * the ID-keyed maps, copies aux rotations onto pages, drops aux entries for unknown pages, then
 * walks the reference tree depth-first to record paths and derive ICAO extracts. It then builds
 * extended metadata, reconciles aerodrome locations and validates; every later lookup and visitor
 * reads the maps filled there.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ImportProgress
import de.zalrarix.core.logging.logging
import kotlinx.io.files.Path

/**
 * The primary constructor takes metadata that has already been parsed. The four secondary
 * constructors differ only in where the core and aux metadata come from. The server-based ones
 * derive the variant from the root URL.
 */
class AIPMetaModelImpl(
    coreModelMetadata: CoreModelMetadata,
    auxModelMetadata: AuxModelMetadata,
    override val aipVariant: AIPVariant,
    override val strictMode: Boolean
) : AIPMetaModel {

    companion object {
        private val log = logging()
    }

    /**
     * Put in front of every warning and error message, so messages from VFR and IFR models can be
     * told apart.
     */
    private val errorMessagePrefix = "[${aipVariant.toString()}]"
    /**
     * Fixed ICAO code given to the single VFR aerodrome folder whose title carries no code; its
     * first two characters become the country part.
     */
    private val artificialICAOCodeLocktow = "ED7J"
    /**
     * Evaluated from the constructor argument before init runs. single throws if there is not
     * exactly one reference whose ID starts with "RXroot/". Every tree traversal starts from this
     * reference.
     */
    private val rootReference: ReferenceMetadata =
        coreModelMetadata.references.single { it.refId.startsWith("RXroot/") }
    /**
     * Filled anew on each initializeModel run; outside code only sees a copy through warnings.
     */
    private val _warnings: MutableList<String> = ArrayList()
    /**
     * The indexes are LinkedHashMaps, so iteration, export and traversal order follow the input
     * order.
     */
    private val foldersById: MutableMap<String, FolderMetadata> = LinkedHashMap()
    private val pagesById: MutableMap<String, PageMetadata> = LinkedHashMap()
    private val referencesById: MutableMap<String, ReferenceMetadata> = LinkedHashMap()
    private val pageGeoInfosByPageId: MutableMap<String, AIPPageGeoReference> = LinkedHashMap()
    private val pageRotationsByPageId: MutableMap<String, AIPPageRotation> = LinkedHashMap()
    private val aerodromeLocationsByIcaoCode: MutableMap<String, AerodromeLocation> = LinkedHashMap()
    /**
     * Path from the root reference (index 0) to the reference itself (last element), stored as a
     * copy during traversal; the public isAerodrome... queries read it.
     */
    private val referencePathByReferenceId: MutableMap<String, List<ReferenceMetadata>> = LinkedHashMap()
    /**
     * Holds entries only for aerodrome folders and the pages below them; for all other references
     * the lookup returns null.
     */
    private val icaoExtractsByReferenceId: MutableMap<String, ICAOExtracts> = LinkedHashMap()
    private val icaoExtractsByFolderId: MutableMap<String, ICAOExtracts> = LinkedHashMap()
    private val icaoExtractsByPageId: MutableMap<String, ICAOExtracts> = LinkedHashMap()
    private val extendedMetadataByFolderId: MutableMap<String, ExtendedFolderMetadata> = LinkedHashMap()
    private val extendedMetadataByPageId: MutableMap<String, ExtendedPageMetadata> = LinkedHashMap()

    constructor(
        coreModelMetadataFile: Path,
        auxModelPageGeoInfosFile: Path,
        auxModelAerodromeLocationsFile: Path,
        auxModelPageRotationsFile: Path,
        aipVariant: AIPVariant,
        strictMode: Boolean = false
    ) : this(
        coreModelMetadata = readCoreModelMetadataFromFile(coreModelMetadataFile),
        auxModelMetadata = readAuxModelMetadataFromFile(
            auxModelPageGeoInfosFile, auxModelAerodromeLocationsFile, auxModelPageRotationsFile,
            aipVariant
        ),
        aipVariant = aipVariant,
        strictMode = strictMode
    )

    constructor(
        coreModelMetadataFile: Path,
        auxModelMetadataFile: Path,
        aipVariant: AIPVariant,
        strictMode: Boolean = false
    ) : this(
        coreModelMetadata = readCoreModelMetadataFromFile(coreModelMetadataFile),
        auxModelMetadata = readAuxModelMetadataFromFile(auxModelMetadataFile),
        aipVariant = aipVariant,
        strictMode = strictMode
    )

    constructor(
        aipRootUrl: String,
        importProgress: ImportProgress,
        auxModelPageGeoInfosFile: Path,
        auxModelAerodromeLocationsFile: Path,
        auxModelPageRotationsFile: Path,
        strictMode: Boolean = false
    ) : this(
        coreModelMetadata = collectCoreModelMetadataFromServer(aipRootUrl, importProgress),
        auxModelMetadata = readAuxModelMetadataFromFile(
            auxModelPageGeoInfosFile, auxModelAerodromeLocationsFile, auxModelPageRotationsFile,
            aipVariantFromRootUrl(aipRootUrl)
        ),
        aipVariant = aipVariantFromRootUrl(aipRootUrl),
        strictMode = strictMode
    )

    constructor(
        aipRootUrl: String,
        importProgress: ImportProgress,
        auxModelMetadataFile: Path,
        strictMode: Boolean = false
    ) : this(
        coreModelMetadata = collectCoreModelMetadataFromServer(aipRootUrl, importProgress),
        auxModelMetadata = readAuxModelMetadataFromFile(auxModelMetadataFile),
        aipVariant = aipVariantFromRootUrl(aipRootUrl),
        strictMode = strictMode
    )

    /**
     * Placed after all field initializers because Kotlin runs initializers and init blocks in
     * declaration order. If this block came earlier, the maps would still be null when
     * initializeModel runs.
     */
    init {
        initializeModel(coreModelMetadata, auxModelMetadata)
    }

    /**
     * Rebuilt from the current maps on every access, so it includes the rotation and date
     * adjustments made during initialization rather than the input exactly as given.
     */
    override val coreModelMetadata: CoreModelMetadata
        get() = CoreModelMetadata(
            coreModelMetadataVersion.toString(),
            foldersById.values.toList(),
            pagesById.values.toList(),
            referencesById.values.toList()
        )

    override val auxModelMetadata: AuxModelMetadata
        get() = AuxModelMetadata(
            auxModelMetadataVersion.toString(),
            pageGeoInfosByPageId.values.toList(),
            pageRotationsByPageId.values.toList(),
            aerodromeLocationsByIcaoCode.values.toList()
        )

    /**
     * Returns the live map typed as read-only, so holders see later changes to it.
     */
    override val aerodromeLocations: Map<String, AerodromeLocation>
        get() = aerodromeLocationsByIcaoCode

    override val pageRotations: Map<String, AIPPageRotation>
        get() = pageRotationsByPageId

    /**
     * Date of the folder the root reference points to. It throws when that folder is missing,
     * which also aborts initializeModel.
     */
    override val effectiveIsoDateOfRootReference: String
        get() = foldersById[rootReference.childId]?.effectiveIsoDate
            ?: throw IllegalArgumentException("$errorMessagePrefix No folder for root reference.")

    override val warnings: List<String>
        get() = _warnings.toList()

    /**
     * Clears every map first, so the result depends only on the two arguments. When IDs repeat,
     * putAll keeps the last entry at the position of the first one.
     */
    private fun initializeModel(coreModelMetadata: CoreModelMetadata, auxModelMetadata: AuxModelMetadata) {
        _warnings.clear()
        foldersById.clear()
        foldersById.putAll(coreModelMetadata.folders.map { Pair(it.id, it) })
        pagesById.clear()
        pagesById.putAll(coreModelMetadata.pages.map { Pair(it.id, it) })
        referencesById.clear()
        referencesById.putAll(coreModelMetadata.references.map { Pair(it.refId, it) })
        pageGeoInfosByPageId.clear()
        pageGeoInfosByPageId.putAll(auxModelMetadata.pageGeoInfos.map { Pair(it.info.permPageId, it) })
        pageRotationsByPageId.clear()
        // Both aux lists must be present: the !! throws NullPointerException if rotations or
        // aerodrome locations are null.
        pageRotationsByPageId.putAll(auxModelMetadata.pageRotations!!.map { Pair(it.pageId, it) })
        aerodromeLocationsByIcaoCode.clear()
        aerodromeLocationsByIcaoCode.putAll(auxModelMetadata.aerodromeLocations!!.map { Pair(it.icaoCode, it) })

        // Apply page rotations to pages.
        pagesById.values.forEach { page ->
            val auxPageRotation = pageRotationsByPageId[page.id]?.rotationOffset ?: 0
            // Pages without an aux rotation are reset to 0. For example, a page stored with offset
            // 90 and no aux entry becomes 0, while a page with an aux offset of 180 becomes 180.
            if (page.rotationOffset != auxPageRotation) {
                // Replacing the value of an existing key does not change the map's structure, so
                // doing it while iterating values raises no ConcurrentModificationException.
                pagesById.replace(page.id, page.copy(rotationOffset = auxPageRotation))
            }
        }

        // Align the effective date of the page geo-infos with the one of the root reference.
        val effectiveIsoDate = effectiveIsoDateOfRootReference
        // Runs before obsolete geo-infos are removed, so every geo-info ends up with the root
        // folder's effective date. Overwriting existing keys during iteration is allowed for the
        // same reason as the rotation replacement above.
        pageGeoInfosByPageId.values.forEach { pgi ->
            if (effectiveIsoDate != pgi.info.effectiveIsoDate) {
                pageGeoInfosByPageId[pgi.info.permPageId] =
                    pgi.copy(info = pgi.info.copy(effectiveIsoDate = effectiveIsoDate))
            }
        }

        // Remove obsolete aux model geo-info data.
        pageGeoInfosByPageId.values.removeIf { pgi ->
            !pagesById.containsKey(pgi.info.permPageId).also {
                // also receives the containsKey result. The warning is added only for geo-infos
                // that removeIf drops because no page has their ID.
                if (!it) _warnings.add(
                    "$errorMessagePrefix Obsolete page geo-info (${pgi.info.permPageId}) '${pgi.name}' " +
                            "removed from auxiliary model metadata."
                )
            }
        }

        // Remove obsolete aux model page rotation data.
        pageRotationsByPageId.values.removeIf { pr ->
            !pagesById.containsKey(pr.pageId).also {
                // Same pattern for rotations: a rotation for a page that no longer exists is
                // dropped and reported.
                if (!it) _warnings.add(
                    "$errorMessagePrefix Obsolete page rotation (${pr.pageId}) '${pr.headline}' " +
                            "removed from auxiliary model metadata."
                )
            }
        }

        // Determine paths to references.
        referencePathByReferenceId.clear()
        // Process ICAO extracts.
        icaoExtractsByReferenceId.clear()
        icaoExtractsByFolderId.clear()
        icaoExtractsByPageId.clear()
        // Process extended metadata.
        extendedMetadataByFolderId.clear()
        extendedMetadataByPageId.clear()

        // The two variants derive ICAO extracts differently. VFR reads them from the aerodrome
        // folder title. IFR reads them from the title of the first page visited under the
        // aerodrome folder.
        when (aipVariant) {
            AIPVariant.VFR -> {
                // Refuses to build a VFR model from a tree whose root ID does not carry the VFR
                // prefix.
                require(rootReference.refId.startsWith("RXroot/V")) {
                    "$errorMessagePrefix Not a VFR root reference ID. (${rootReference.refId}) '${rootReference.title_en}'"
                }
                // The path list passed to the visitor is shared and changed by the traversal,
                // which is why toList() stores a snapshot.
                visitAllReferences { r, p ->
                    require(p.isNotEmpty()) { "$errorMessagePrefix Empty path to reference. (${r.refId}) '${r.title_en}'" }
                    referencePathByReferenceId[r.refId] = p.toList()
                    // For VFR, a 4-element path marks an aerodrome folder: [root, "AD Aerodromes",
                    // a section title of at most 3 characters, the aerodrome folder].
                    if (isAerodromeFolder(p)) {
                        val icaoExtracts = getVfrAerodromeFolderICAOExtracts(r.title_en)
                        // The folder's extracts are stored under both its reference ID and its
                        // folder ID. icaoExtractsByFolderId later defines the set of aerodromes.
                        icaoExtractsByReferenceId[r.refId.also { id ->
                            require(id.startsWith("RX")) {
                                "$errorMessagePrefix Not a reference ID. (${r.refId}) '${r.title_en}'"
                            }
                        }] = icaoExtracts
                        icaoExtractsByFolderId[r.childId.also { id ->
                            require(id.startsWith("VC")) {
                                "$errorMessagePrefix Not a VFR folder ID. (${r.childId}) '${r.title_en}'"
                            }
                        }] = icaoExtracts
                    } else if (isAerodromePage(p)) {
                        // p[3] is the parent aerodrome folder of a page at depth 5. The traversal
                        // visits a folder before its children, so that folder's extracts are
                        // already in icaoExtractsByReferenceId when the lookup below runs.
                        val parentAerodromeFolderRefId = p[3].refId.also { id ->
                            require(id.startsWith("RX")) {
                                "$errorMessagePrefix Not a reference ID. (${r.refId}) '${r.title_en}'"
                            }
                        }
                        val icaoExtracts = icaoExtractsByReferenceId[parentAerodromeFolderRefId]
                            ?: throw IllegalArgumentException("$errorMessagePrefix No ICAO extracts. (${r.refId}) '${r.title_en}'")
                        icaoExtractsByReferenceId[r.refId.also { id ->
                            require(id.startsWith("RX")) {
                                "$errorMessagePrefix Not a reference ID. (${r.refId}) '${r.title_en}'"
                            }
                        }] = icaoExtracts
                        // Only direct pages, whose own title does not start with "AD 2", get
                        // page-level extracts. The other pages are linked through their reference
                        // ID only.
                        if (isDirectAerodromePage(p)) {
                            icaoExtractsByPageId[r.childId.also { id ->
                                require(id.startsWith("VP")) {
                                    "$errorMessagePrefix Not a VFR page ID. (${r.childId}) '${r.title_en}'"
                                }
                            }] = icaoExtracts
                        }
                    }
                }
            }

            AIPVariant.IFR -> {
                // Refuses to build an IFR model from a tree whose root ID does not carry the IFR
                // prefix.
                require(rootReference.refId.startsWith("RXroot/I")) {
                    "$errorMessagePrefix Not an IFR root reference ID. (${rootReference.refId}) '${rootReference.title_en}'"
                }
                visitAllReferences { r, p ->
                    require(p.isNotEmpty()) { "$errorMessagePrefix Empty path to reference. (${r.refId}) '${r.title_en}'" }
                    referencePathByReferenceId[r.refId] = p.toList()
                    // IFR records nothing for folders up front. An aerodrome folder gets extracts
                    // only when one of its pages is visited.
                    if (isAerodromePage(p)) {
                        val parentAerodromeFolderRefId = p[3].refId.also { id ->
                            require(id.startsWith("RX")) {
                                "$errorMessagePrefix Not a reference ID. (${r.refId}) '${r.title_en}'"
                            }
                        }
                        val parentAerodromeFolderId = p[3].childId.also { id ->
                            require(id.startsWith("IC")) {
                                "$errorMessagePrefix Not an IFR folder ID. (${r.childId}) '${r.title_en}'"
                            }
                        }
                        // The first page under a folder parses the extracts from its own title,
                        // using the folder title as the aerodrome name. It stores them under the
                        // folder's reference ID and folder ID. Later sibling pages reuse that
                        // value, so only the first page's title has to match the expected pattern.
                        val icaoExtracts = icaoExtractsByReferenceId[parentAerodromeFolderRefId]
                            ?: getIfrAerodromePageICAOExtracts(r.title_en, p[3].title_en).also { extracts ->
                                icaoExtractsByReferenceId[parentAerodromeFolderRefId] = extracts
                                icaoExtractsByFolderId[parentAerodromeFolderId] = extracts
                            }
                            ?: throw IllegalArgumentException("$errorMessagePrefix No ICAO extracts. (${r.refId}) '${r.title_en}'")
                        icaoExtractsByReferenceId[r.refId.also { id ->
                            require(id.startsWith("RX")) {
                                "Not a reference ID. (${r.refId}) '${r.title_en}'"
                            }
                        }] = icaoExtracts
                        // For IFR every aerodrome page counts as direct (see
                        // isDirectAerodromePage), so each one gets page-level extracts.
                        icaoExtractsByPageId[r.childId.also { id ->
                            require(id.startsWith("IP")) {
                                "$errorMessagePrefix Not an IFR page ID. (${r.childId}) '${r.title_en}'"
                            }
                        }] = icaoExtracts
                    }
                }
            }
        }

        // Process extended metadata.
        visitAllReferences { r, _ ->
            when (val extendedMetadata = extendedMetadataByReferenceId(r.refId)) {
                is ExtendedFolderMetadata -> extendedMetadataByFolderId[r.childId] = extendedMetadata
                is ExtendedPageMetadata -> extendedMetadataByPageId[r.childId] = extendedMetadata
            }
        }

        // Consistency checking between various meta-data related to aerodrome locations.
        // Remove obsolete aux model aerodrome locations.
        val tmpIcaoExtractsByIcaoCodeMap = icaoExtractsByFolderId.values.associateBy { it.icaoCode }
        // Drops aux locations whose ICAO code belongs to no aerodrome folder found in the tree,
        // and warns for each one.
        aerodromeLocationsByIcaoCode.values.removeIf { al ->
            !tmpIcaoExtractsByIcaoCodeMap.contains(al.icaoCode).also {
                if (!it) _warnings.add(
                    "$errorMessagePrefix Obsolete aerodrome location (${al.icaoCode}) '${al.name}' " +
                            "removed from auxiliary model metadata."
                )
            }
        }
        // Add aerodrome locations without coordinates to aerodromeLocations if an aerodrome does not have any.
        val tmpAerodromeLocationsByIcaoCodeMap = aerodromeLocationsByIcaoCode.values.associateBy { it.icaoCode }
        // Each aerodrome without an aux location gets a placeholder at latitude and longitude 0.0,
        // plus a warning.
        icaoExtractsByFolderId.values.forEach { al ->
            if (!tmpAerodromeLocationsByIcaoCodeMap.contains(al.icaoCode)) {
                // After this, the size check requires one location per aerodrome folder. It fails
                // when folders share a code: for example, two folders with the same code yield 1
                // location against 2 folder entries.
                aerodromeLocationsByIcaoCode[al.icaoCode] = AerodromeLocation(al.aerodromeName, al.icaoCode, 0.0, 0.0)
                _warnings.add(
                    "$errorMessagePrefix New aerodrome (${al.icaoCode}) '${al.aerodromeName}' found in auxiliary model metadata."
                )
            }
        }
        // Paranoid check.
        require(aerodromeLocationsByIcaoCode.size == icaoExtractsByFolderId.size) {
            "$errorMessagePrefix Number of aerodrome locations (${aerodromeLocationsByIcaoCode.size}) differs from actual number of aerodromes (${icaoExtractsByFolderId.size})."
        }

        // Validate consistency.
        validateConsistency(strictMode)
    }

    /**
     * Runs at the end of initializeModel, after pruning has left only the geo-infos and rotations
     * of existing pages. Without strict mode it enforces unique headlines. It also requires that
     * each geo-info's page has page-level ICAO extracts, so geo-infos are accepted only on direct
     * aerodrome pages.
     */
    @Suppress("CognitiveComplexMethod")
    private fun validateConsistency(strictMode: Boolean) {
        // Check for ambiguous page headlines.
        val tmpPageHeadlineSet: MutableSet<String> = LinkedHashSet()
        // LinkedHashSet.add returns false for a headline already seen, so the first duplicate
        // throws.
        pagesById.values.forEach { page ->
            require(tmpPageHeadlineSet.add(page.headline)) {
                "$errorMessagePrefix Ambiguous page headline. '${page.headline}'"
            }
        }
        // Data integrity.
        // Paranoid checks: make sure all necessary meta-data for all pages is available.
        pageGeoInfosByPageId.values.forEach { pgi ->
            require(icaoExtractsByPageId[pgi.info.permPageId] != null) {
                "$errorMessagePrefix No ICAO extract for '${pgi.name}'"
            }
        }
        // Strict mode also requires the page, its geo-info and its aux rotation to agree on
        // modification date and rotation offset.
        if (strictMode) {
            pageRotationsByPageId.values.forEach { pr ->
                require(pagesById[pr.pageId] != null) { "$errorMessagePrefix No page for page rotation (${pr.pageId}) '${pr.headline}'" }
            }
            pageGeoInfosByPageId.values.forEach { pgi ->
                val page = pagesById[pgi.info.permPageId] ?: throw IllegalArgumentException("$errorMessagePrefix No page for geo-info")
                // A missing aux rotation counts as 0, the same default initializeModel used when
                // adjusting pages.
                val auxPageRotation = pageRotationsByPageId[pgi.info.permPageId]?.rotationOffset ?: 0
                require(page.modifIsoDate == pgi.info.modifIsoDate) { "$errorMessagePrefix Modification times of page and geo-info differ (${page.modifIsoDate}/${pgi.info.modifIsoDate}) '${pgi.name}'" }
                // initializeModel already copied the aux offsets onto pages, so this check and the
                // next compare the same value against the geo-info.
                require(page.rotationOffset == pgi.info.rotationOffset) { "$errorMessagePrefix Page rotation of page and geo-info differ (${page.rotationOffset}/${pgi.info.rotationOffset}) '${pgi.name}'" }
                require(auxPageRotation == pgi.info.rotationOffset) { "$errorMessagePrefix Aux page rotation and geo-info differ ($auxPageRotation/${pgi.info.rotationOffset}) '${pgi.name}'" }
            }
        }
    }

    /**
     * Visits folders in input order, independent of the tree.
     */
    override fun visitAllFolders(visitor: AIPMetaModelFolderVisitor) {
        foldersById.values.forEach { visitor.visit(it) }
    }

    override fun visitAllPages(visitor: AIPMetaModelPageVisitor) {
        pagesById.values.forEach { visitor.visit(it) }
    }

    /**
     * Starts with an empty path list; doVisitAllReferences explains how that list is shared.
     */
    override fun visitAllReferences(visitor: AIPMetaModelReferenceVisitor) {
        doVisitAllReferences(rootReference, ArrayList(), visitor)
    }

    /**
     * IDs are checked only by prefix. An ID with the right prefix that is not known returns null.
     */
    override fun icaoExtractsByReferenceId(referenceId: String): ICAOExtracts? {
        require(referenceId.startsWith("RX")) { "$errorMessagePrefix Not a reference ID. ($referenceId)" }
        return icaoExtractsByReferenceId[referenceId]
    }

    override fun icaoExtractsByFolderId(folderId: String): ICAOExtracts? {
        require(folderId.startsWith("VC") || folderId.startsWith("IC")) { "$errorMessagePrefix Not a folder ID. ($folderId)" }
        return icaoExtractsByFolderId[folderId]
    }

    override fun icaoExtractsByPageId(pageId: String): ICAOExtracts? {
        require(pageId.startsWith("VP") || pageId.startsWith("IP")) { "$errorMessagePrefix Not a page ID. ($pageId)" }
        return icaoExtractsByPageId[pageId]
    }

    override fun extendedMetadataByFolderId(folderId: String): ExtendedFolderMetadata {
        require(folderId.startsWith("VC") || folderId.startsWith("IC")) { "$errorMessagePrefix Not a folder ID. ($folderId)" }
        // The !! throws NullPointerException for an ID with the right prefix that is not known,
        // unlike the nullable ICAO lookups.
        return extendedMetadataByFolderId[folderId]!!
    }

    override fun extendedMetadataByPageId(pageId: String): ExtendedPageMetadata {
        require(pageId.startsWith("VP") || pageId.startsWith("IP")) { "$errorMessagePrefix Not a page ID. ($pageId)" }
        return extendedMetadataByPageId[pageId]!!
    }

    override fun pageGeoInfosByPageId(pageId: String): AIPPageGeoReference? {
        require(pageId.startsWith("VP") || pageId.startsWith("IP")) { "$errorMessagePrefix Not a page ID. ($pageId)" }
        return pageGeoInfosByPageId[pageId]
    }

    override fun aerodromeLocationsByIcaoCode(icaoCode: String): AerodromeLocation? {
        // Checks only the length, so any four-character key is accepted.
        require(icaoCode.length == 4) { "$errorMessagePrefix Not an ICAO code. ($icaoCode)" }
        return aerodromeLocationsByIcaoCode[icaoCode]
    }

    /**
     * The path must have been recorded by a traversal during initializeModel. For an unrecorded
     * ID, the require throws.
     */
    override fun isAerodromeFolder(referenceId: String): Boolean {
        require(referenceId.startsWith("RX")) { "$errorMessagePrefix Not a reference ID. ($referenceId)" }
        require(referencePathByReferenceId[referenceId] != null) { "$errorMessagePrefix No path to reference. ($referenceId)" }
        require(referencePathByReferenceId[referenceId]!!.isNotEmpty()) { "$errorMessagePrefix Empty path to reference. ($referenceId)" }
        return isAerodromeFolder(referencePathByReferenceId[referenceId]!!)
    }

    override fun isAerodromePage(referenceId: String): Boolean {
        require(referenceId.startsWith("RX")) { "$errorMessagePrefix Not a reference ID. ($referenceId)" }
        require(referencePathByReferenceId[referenceId] != null) { "$errorMessagePrefix No path to reference. ($referenceId)" }
        require(referencePathByReferenceId[referenceId]!!.isNotEmpty()) { "$errorMessagePrefix Empty path to reference. ($referenceId)" }
        return isAerodromePage(referencePathByReferenceId[referenceId]!!)
    }

    override fun isDirectAerodromePage(referenceId: String): Boolean {
        require(referenceId.startsWith("RX")) { "$errorMessagePrefix Not a reference ID. ($referenceId)" }
        require(referencePathByReferenceId[referenceId] != null) { "$errorMessagePrefix No path to reference. ($referenceId)" }
        require(referencePathByReferenceId[referenceId]!!.isNotEmpty()) { "$errorMessagePrefix Empty path to reference. ($referenceId)" }
        return isDirectAerodromePage(referencePathByReferenceId[referenceId]!!)
    }

    /**
     * Builds extended metadata fresh on each call. It combines the reference, its core folder or
     * page, its ICAO extracts and the aerodrome reference point looked up by ICAO code.
     */
    override fun extendedMetadataByReferenceId(referenceId: String): ExtendedMetadata {
        require(referenceId.startsWith("RX")) { "$errorMessagePrefix Not a reference ID. ($referenceId)" }
        val reference: ReferenceMetadata = referencesById[referenceId] ?: throw IllegalArgumentException(
            "$errorMessagePrefix No reference for ID. ($referenceId)"
        )
        val icaoExtracts: ICAOExtracts? = icaoExtractsByReferenceId[referenceId]

        // The point exists only when both the extracts and an aux location exist. GeoPoint is
        // given longitude first.
        val arpLocation: GeoPoint? = icaoExtracts?.let { extracts ->
            aerodromeLocationsByIcaoCode[extracts.icaoCode]?.let {
                GeoPoint(it.longitude, it.latitude)
            }
        }

        return if (reference.isFolder) {
            val coreFolderMetadata: FolderMetadata = foldersById[reference.childId] ?: throw IllegalArgumentException(
                "$errorMessagePrefix No folder metadata for ($referenceId) '${reference.title_en}'"
            )
            ExtendedFolderMetadata(
                aipVariant = aipVariant,
                coreFolderMetadata = coreFolderMetadata,
                icaoExtracts = icaoExtracts,
                isAerodromeFolder = isAerodromeFolder(reference.refId),
                arpLocation = arpLocation
            )
        } else {
            val corePageMetadata: PageMetadata = pagesById[reference.childId] ?: throw IllegalArgumentException(
                "$errorMessagePrefix No page metadata for ($referenceId) '${reference.title_en}'"
            )
            val aipPageRotation: AIPPageRotation? = pageRotationsByPageId[reference.childId]
            val pageGeoReference: AIPPageGeoReference? = pageGeoInfosByPageId[reference.childId]
            // A rotation whose headline differs from the page's headline throws, whether or not
            // strict mode is on.
            require(aipPageRotation == null || corePageMetadata.headline == aipPageRotation.headline) {
                "$errorMessagePrefix Inconsistent headlines. '${aipPageRotation!!.headline}' should be '${corePageMetadata.headline}'"
            }
            // Strict-only checks tie the rotation and the geo-info to the page's modification date
            // and to each other, and require the geo-info's inverse scale to exceed 1.
            if (strictMode) {
                aipPageRotation?.let {
                    require(corePageMetadata.modifIsoDate == it.modifIsoDate) {
                        "$errorMessagePrefix Page rotation modification times differ for page '${corePageMetadata.headline}'."
                    }
                    pageGeoReference?.let { geoRef ->
                        require(it.rotationOffset == geoRef.info.rotationOffset) {
                            "$errorMessagePrefix Page rotation offsets differ for page '${corePageMetadata.headline}'."
                        }
                    }
                }
                pageGeoReference?.let {
                    require(it.info.invScale > 1) {
                        "$errorMessagePrefix Page geo-info inverse scale is not > 1 for page '${corePageMetadata.headline}'."
                    }
                    require(corePageMetadata.modifIsoDate == it.info.modifIsoDate) {
                        "$errorMessagePrefix Page geo-info modification time differs from page '${corePageMetadata.headline}'."
                    }
                }
            }
            ExtendedPageMetadata(
                aipVariant = aipVariant,
                corePageMetadata = corePageMetadata,
                icaoExtracts = icaoExtracts,
                rotationOffset = aipPageRotation?.rotationOffset,
                isAerodromePage = isAerodromePage(reference.refId),
                isDirectAerodromePage = isDirectAerodromePage(reference.refId),
                pageGeoReference = pageGeoReference,
                arpLocation = arpLocation
            )
        }
    }

    override fun exportCoreModelMetadata(coreModelMetadataFile: Path) {
        exportCoreModelMetadata(coreModelMetadata, coreModelMetadataFile)
    }

    /**
     * In v1-compatible mode, only geo-infos with at most two reference points are kept, and
     * rotations and aerodrome locations are written as null.
     */
    override fun exportAuxModelMetadata(auxModelMetadataFile: Path, v1Compatible: Boolean) {
        val modifPageGeoInfos = if (v1Compatible)
            pageGeoInfosByPageId.values.filter { it.refPoints.size <= 2 } else
            pageGeoInfosByPageId.values.toList()
        exportAuxModelMetadata(AuxModelMetadata(
            version = auxModelMetadataVersion.toString(),
            pageGeoInfos = modifPageGeoInfos,
            pageRotations = if (v1Compatible) null else pageRotationsByPageId.values.toList(),
            aerodromeLocations = if (v1Compatible) null else aerodromeLocationsByIcaoCode.values.toList()
        ), auxModelMetadataFile)
    }

    /**
     * Compares this model's core snapshot against another model's. The callback throws for a page
     * ID that has no extended metadata.
     */
    override fun exportModelDiffs(diffFile: Path, otherModel: AIPMetaModel) {
        exportPageDiffs(
            diffFile = diffFile,
            newCoreModelMetadata = coreModelMetadata,
            oldCoreModelMetadata = otherModel.coreModelMetadata,
            auxModelMetadata = auxModelMetadata,
            isDirectAerodromePage = { extendedMetadataByPageId(it).isDirectAerodromePage }
        )
    }

    /**
     * Scans all references for every folder, so a full traversal costs references times folders.
     * Children come back in reference insertion order. An unknown folder ID throws.
     */
    private fun getChildReferencesOfFolder(folderId: String): List<ReferenceMetadata> {
        require(folderId.startsWith("VC") || folderId.startsWith("IC")) {
            "$errorMessagePrefix Not a folder ID. ($folderId)"
        }
        foldersById[folderId] ?: throw IllegalArgumentException("$errorMessagePrefix Folder does not exist. ($folderId)")
        return referencesById.values.filter { it.parentId == folderId }
    }

    /**
     * VFR example path: [root, "AD Aerodromes", "A", aerodrome folder] gives true; a 5-element
     * path or a section title longer than 3 characters gives false.
     */
    private fun isAerodromeFolder(pathToReference: List<ReferenceMetadata>): Boolean =
        if (aipVariant == AIPVariant.VFR)
            pathToReference.size == 4 &&
                    pathToReference[1].title_en == "AD Aerodromes" &&
                    pathToReference[2].title_en.length <= 3
        else
            pathToReference.size == 4 &&
                    pathToReference[1].title_en == "AD Aerodromes" &&
                    pathToReference[2].title_en.let {
                        // IFR aerodrome folders sit under a section titled exactly "AD 2
                        // Aerodromes" or "MIL-AD 2".
                        it == "AD 2 Aerodromes" || it == "MIL-AD 2"
                    }

    private fun isAerodromePage(pathToReference: List<ReferenceMetadata>): Boolean =
        if (aipVariant == AIPVariant.VFR)
            /**
             * Pages sit one level below aerodrome folders, with the same ancestor rules.
             */
            pathToReference.size == 5 &&
                    pathToReference[1].title_en == "AD Aerodromes" &&
                    pathToReference[2].title_en.length <= 3
        else
            pathToReference.size == 5 &&
                    pathToReference[1].title_en == "AD Aerodromes" &&
                    pathToReference[2].title_en.let {
                        it == "AD 2 Aerodromes" || it == "MIL-AD 2"
                    }

    /**
     * For VFR, pages whose own title starts with "AD 2" are excluded; for IFR, every aerodrome
     * page is direct.
     */
    private fun isDirectAerodromePage(pathToReference: List<ReferenceMetadata>) =
        isAerodromePage(pathToReference) &&
                (aipVariant == AIPVariant.IFR || !pathToReference[4].title_en.startsWith("AD 2"))

    @Suppress("CognitiveComplexMethod")
    private fun getVfrAerodromeFolderICAOExtracts(folderName: String): ICAOExtracts =
        if (folderName == "Locktow") {
            log.debug {
                "$errorMessagePrefix Artificial ICAO extracts generated for aerodrome folder '${folderName}'."
            }
            ICAOExtracts(
                aerodromeName = folderName.trim(),
                icaoCountry = artificialICAOCodeLocktow.take(2),
                icaoCode = artificialICAOCodeLocktow,
                true
            )
        } else {
            // Expects a title ending in a space and four characters. For example, "Somewhere ABCD"
            // has length 14, and index 9 holds the space. That gives code "ABCD", country "AB" and
            // name "Somewhere".
            require(folderName.length >= 5 && folderName[folderName.length - 5] == ' ') {
                "$errorMessagePrefix Cannot get ICAO extracts from folder name '${folderName}'."
            }
            val icaoCode = folderName.takeLast(4)
            // isUpperCase is false for digits, so a code such as "AB1D" is rejected.
            require(icaoCode[0].isUpperCase() && icaoCode[1].isUpperCase() && icaoCode[2].isUpperCase() && icaoCode[3].isUpperCase()) {
                "$errorMessagePrefix Code '$icaoCode' from folder name '${folderName}' does not seem to be valid."
            }
            ICAOExtracts(
                aerodromeName = folderName.dropLast(5).trim(),
                icaoCountry = icaoCode.take(2),
                icaoCode = icaoCode,
                false
            )
        }

    /**
     * Expects a title like "AD 2 ABCD 1-1". Index 9 must be a space, underscore or hyphen.
     * substring(5..8) includes both ends and yields "ABCD", and country "AB". Any other shape
     * throws.
     */
    @Suppress("CognitiveComplexMethod")
    private fun getIfrAerodromePageICAOExtracts(pageName: String, aerodromeName: String): ICAOExtracts =
        if (pageName.startsWith("AD ") && pageName.length >= 10 &&
            (
                    pageName[9].let { it == ' ' || it == '_' || it == '-' }
                    )
        ) {
            pageName.substring(5..8).let { icaoCode ->
                require(
                    icaoCode[0].isUpperCase() && icaoCode[1].isUpperCase() && icaoCode[2].isUpperCase() && icaoCode[3].isUpperCase()
                ) { "$errorMessagePrefix Code '$icaoCode' from page name '${pageName}' does not seem to be valid." }
                ICAOExtracts(
                    aerodromeName = aerodromeName,
                    icaoCountry = icaoCode.take(2),
                    icaoCode = icaoCode,
                    false
                )
            }
        } else {
            throw IllegalArgumentException("$errorMessagePrefix Cannot get ICAO extracts from page name '${pageName}'.")
        }

    /**
     * Depth-first, pre-order traversal: a folder is visited before its children, and the recursion
     * depth equals the tree depth.
     */
    private fun doVisitAllReferences(
        reference: ReferenceMetadata,
        pathToReference: MutableList<ReferenceMetadata>,
        visitor: AIPMetaModelReferenceVisitor
    ) {
        pathToReference += reference
        // The visitor receives the same list instance each time, and it changes after the call
        // returns; callers must copy it to keep it.
        visitor.visit(reference, pathToReference)
        if (reference.isFolder) {
            getChildReferencesOfFolder(reference.childId).forEach {
                doVisitAllReferences(it, pathToReference, visitor)
            }
        }
        // Removes this reference again, so the list holds the path of the caller's level on
        // return.
        pathToReference.removeAt(pathToReference.lastIndex)
    }
}
