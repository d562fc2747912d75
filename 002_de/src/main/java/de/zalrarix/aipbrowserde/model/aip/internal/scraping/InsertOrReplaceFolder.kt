/*
 * Callback taking an id, a nullable parentId, an effectiveIsoDate string and an isResolved flag.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface InsertOrReplaceFolder {
        operator fun invoke(id: String, parentId: String?, effectiveIsoDate: String, isResolved: Boolean)
    }
