package de.zalrarix.aipbrowserde.model.aip.internal.meta

/**
 * Implementations of this interface will be called for each Folder in the metadata of an [AIPMetaModel].
 */
interface AIPMetaModelFolderVisitor {

    /**
     * Called by visitAllFolders for each folder of the model.
     */
    fun visit(folder: FolderMetadata)

}
