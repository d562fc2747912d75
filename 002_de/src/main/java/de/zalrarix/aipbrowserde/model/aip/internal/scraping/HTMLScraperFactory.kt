/*
 * Creates an HTMLScraper for a URI, optionally capping downloaded bytes.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

interface HTMLScraperFactory {
    fun instance(uri: String, maxBodySize: Int = 0): HTMLScraper
}
