/*
 * Single-method callback, implementable by a lambda, receiving an id and its currentLink string.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface InsertOrReplaceCurrentLink {
    operator fun invoke(id: String, currentLink: String)
}
