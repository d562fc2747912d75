package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.core.logging.logging
import net.swiftzer.semver.SemVer

/**
 * This Class collects metadata that is necessary to build a
 * hierarchical data model that respresents the structural
 * information of the metadata. This information is used
 * in the indexing phase of a newly ingested edition from the DFS.
 */
internal class AIPCoreModelMetadataCollector {
    /**
     * Semantic Version of the Core Model Metadata JSON File
     */
    private val coreModelMetadataVersion = SemVer.parse("1.0.0")

    /**
     * The three lists keep entries in insertion order, and that order carries over into the lists
     * of the returned CoreModelMetadata.
     */
    private val folders: MutableList<FolderMetadata> = mutableListOf()
    private val pages: MutableList<PageMetadata> = mutableListOf()
    private val references: MutableList<ReferenceMetadata> = mutableListOf()

    /**
     * Set the metadata for the given folder.
     */
    fun insertOrReplaceFolder(
        id: String,
        parentId: String?,
        effectiveIsoDate: String,
        isResolved: Boolean
    ) {
        folders.add(
            FolderMetadata(
                id = id,
                parentId = parentId,
                effectiveIsoDate = effectiveIsoDate
            )
        )
    }

    /**
     * Set the metadata for the given page.
     */
    fun insertOrReplacePage(
        id: String,
        effectiveIsoDate: String,
        modifIsoDate: String,
        headline: String,
        rotationOffset: Int
    ) {
        pages.add(
            PageMetadata(
                id = id,
                effectiveIsoDate = effectiveIsoDate,
                modifIsoDate = modifIsoDate,
                headline = headline,
                rotationOffset
            )
        )
    }

    /**
     * Set the metadata for the given reference.
     */
    fun insertOrReplaceReference(
        refId: String,
        parentId: String?,
        childId: String,
        childIndex: Int,
        title_de: String,
        title_en: String,
        isFolder: Boolean,
        pageIndex: Int?
    ) {
        references.add(
            ReferenceMetadata(
                refId = refId,
                parentId = parentId,
                childId = childId,
                childIndex = childIndex,
                title_de = title_de,
                title_en = title_en,
                isFolder = isFolder,
                pageIndex = pageIndex
            )
        )
    }

    /**
     * Only the counter and English title reach the debug log; nothing is stored in the collected
     * metadata.
     */
    fun progress(
        counter: Int,
        title_de: String,
        title_en: String
    ) {
        log.debug { "counter = $counter, title_en = $title_en" }
    }

    /**
     * Each list is copied with toList, so later inserts do not change a model that was already
     * returned. The version string is "1.0.0".
     */
    fun getCoreModelMetadata(): CoreModelMetadata {
        return CoreModelMetadata(
            version = coreModelMetadataVersion.toString(),
            folders = folders.toList(),
            pages = pages.toList(),
            references = references.toList()
        )

    }

    companion object {
        /**
         * One logger shared by all collector instances.
         */
        private val log = logging()
    }

}
