/*
 * Callback taking an id, two ISO date strings, a headline and an integer rotationOffset.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface InsertOrReplacePage {
        operator fun invoke(id: String, effectiveIsoDate: String, modifIsoDate: String, headline: String, rotationOffset: Int)
    }
