/*
 * Builds HTML scrapers that all share one HTTP client, created once with the factory, each bound
 * to its own URI and body-size limit.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import io.ktor.client.HttpClient

class KsoupHTMLScraperFactory() : HTMLScraperFactory {

    val httpClient: HttpClient = createHTMLScraperHTTPClient()

    override fun instance(uri: String, maxBodySize: Int): HTMLScraper =
        KsoupHTMLScraper(
            httpClient = httpClient,
            uri = uri,
            maxBodySize = maxBodySize
        )
}
