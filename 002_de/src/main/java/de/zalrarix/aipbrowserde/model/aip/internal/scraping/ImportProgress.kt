/*
 * Single-method callback, implementable by a lambda, receiving a counter and German and English
 * titles.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface ImportProgress {
    operator fun invoke(counter: Int, title_de: String, title_en: String)
}
