package de.zalrarix.aipbrowserde.model.aip.internal.meta

/**
 * Being a fun interface, it can be passed as a lambda.
 */
fun interface AIPMetaModelReferenceVisitor {

    /**
     * @param reference The reference to be processed by the visitor.
     * @param pathToReference The references leading to [reference].
     */
    fun visit(reference: ReferenceMetadata, pathToReference: List<ReferenceMetadata>)
}
