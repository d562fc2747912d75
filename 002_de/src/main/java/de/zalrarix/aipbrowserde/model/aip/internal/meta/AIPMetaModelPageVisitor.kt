package de.zalrarix.aipbrowserde.model.aip.internal.meta

/**
 * Being a fun interface, it can be passed as a lambda.
 */
fun interface AIPMetaModelPageVisitor {
    /**
     * @param page The page to be processed by the visitor.
     */
    fun visit(page: PageMetadata)
}
