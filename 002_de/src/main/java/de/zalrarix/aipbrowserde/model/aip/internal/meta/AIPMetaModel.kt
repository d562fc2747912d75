package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts
import kotlinx.io.files.Path

/**
 * An AIPMetaModel stores all metadata for AIP structure and page content.
 */
interface AIPMetaModel {

    /**
     * Language Variant of this AIPMetaModel.
     */
    val aipVariant: AIPVariant

    /**
     * Is this model tested against a extensive test suite for
     * metadata indexing accuracy.
     */
    val strictMode: Boolean

    /**
     * Core Model Metadata is stored as a pre-calculated JSON File and it contains
     * all information that is necessary to build up the hierarchical Folder &
     * Page Model
     */
    val coreModelMetadata: CoreModelMetadata

    /**
     * Aux Model Metadata is stored as a pre-calculated JSON File and it contains
     * AIP Aux data that is extracted from the AIP Pages and their associated
     * Offsite documents.
     */
    val auxModelMetadata: AuxModelMetadata

    /**
     * Map all ICAO-Codes of all aerodromes in this edition
     * to their temporal location on the AIP Front Page and their
     * geographic location if possible.
     */
    val aerodromeLocations: Map<String, AerodromeLocation>

    /**
     * Map from a String key to its AIPPageRotation. Map.get gives null for an absent key, so
     * callers must handle a missing rotation.
     */
    val pageRotations: Map<String, AIPPageRotation>

    /**
     * Date of effectivity of the edition as determined using the indexing process.
     * It should always match the date that is returned by [icaoExtractsByFolderId] for the
     * root folder Id.
     */
    val effectiveIsoDateOfRootReference: String

    /**
     * Indexing warnings
     */
    val warnings: List<String>

    /**
     * Call the [visitor] for each folder.
     */
    fun visitAllFolders(visitor: AIPMetaModelFolderVisitor)

    /**
     * Call the [visitor] for each page.
     */
    fun visitAllPages(visitor: AIPMetaModelPageVisitor)

    /**
     * Call the [visitor] for each reference.
     */
    fun visitAllReferences(visitor: AIPMetaModelReferenceVisitor)

    /**
     * Retrieve metadata for the reference specified by [referenceId].
     */
    fun icaoExtractsByReferenceId(referenceId: String): ICAOExtracts?

    /**
     * Retrieve metadata for the folder specified by [folderId].
     */
    fun icaoExtractsByFolderId(folderId: String): ICAOExtracts?

    /**
     * Retrieve metadata for the page specified by [pageId].
     */
    fun icaoExtractsByPageId(pageId: String): ICAOExtracts?

    /**
     * Retrieve metadata for the reference specified by [referenceId].
     */
    fun extendedMetadataByReferenceId(referenceId: String): ExtendedMetadata

    /**
     * Retrieve metadata for the folder specified by [folderId].
     */
    fun extendedMetadataByFolderId(folderId: String): ExtendedFolderMetadata

    /**
     * Retrieve metadata for the page specified by [pageId].
     */
    fun extendedMetadataByPageId(pageId: String): ExtendedPageMetadata

    /**
     * Extract geographic references from the page specified by [pageId].
     */
    fun pageGeoInfosByPageId(pageId: String): AIPPageGeoReference?

    /**
     * Find location metadata for a given ICAO-Code of an aerodrome.
     * Will only be returned for codes that have appeared in the AD-2 Folders of the edition.
     */
    fun aerodromeLocationsByIcaoCode(icaoCode: String): AerodromeLocation?

    /**
     * Applies [aerodromeLocationsByIcaoCode] to all page infos that are stored in folder.
     * Will return false if none of the pages are associated with an aerodrome.
     */
    fun isAerodromeFolder(referenceId: String): Boolean

    /**
     * Applies [aerodromeLocationsByIcaoCode] to all page infos that are stored in folder.
     * Will return true if all the pages are associated with the same aerodromes.
     */
    fun isAerodromePage(referenceId: String): Boolean

    /**
     * Applies [aerodromeLocationsByIcaoCode] to a page info.
     * Will return true, if, there is exactly one aerodrome association for the page, corresponding
     * to the ICAO-Designator in the title of the page.
     */
    fun isDirectAerodromePage(referenceId: String): Boolean

    /**
     * Exports CoreModelMetadata into a file in the local storage.
     *
     * @param coreModelMetadataFile The File that will contain all the data.
     */
    fun exportCoreModelMetadata(
        coreModelMetadataFile: Path
    )

    /**
     * Exports AuxModelMetadata into a file in the local storage.
     *
     * @param auxModelMetadataFile The File that will contain all the data.
     * @param v1Compatible The auxiliary model may contain additional fields in newer versions than 1.X.Y
     * that if set to true will not be written to file.
     */
    fun exportAuxModelMetadata(
        auxModelMetadataFile: Path,
        v1Compatible: Boolean = false
    )

    /**
     * Exports the structural and textual changes because of the underlying changes in the DFS Tables between
     * 2 formats.
     *
     * The Repair Information in the [diffFile] in the format.
     * !List[Refid][Old ICAO Code][New ICAO Code][Old Title][New Title]!
     *
     */
    fun exportModelDiffs(
        diffFile: Path,
        otherModel: AIPMetaModel
    )
}
