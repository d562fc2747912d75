/*
 * Declares what a scraper must read from one AIP HTML page. It also supplies helpers shared by
 * scrapers and the importer: root and entry URLs, conversions between permanent ids and
 * perma-links, AIP date parsing and a configured HTTP client. A permanent id is the AIP type
 * prefix plus the page file name, which lets the id and link helpers map one onto the other.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import de.zalrarix.aipbrowserde.model.engineFactory
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

interface HTMLScraper {

  fun resolveCurrentLink(): String
  fun resolveAIPType(): AIPType
  fun resolveEffectiveIsoDate(): String
  fun resolveAbsolutePermaLink(): String
  fun resolvePermId(): String
  fun resolveFolderTitle(): AIPMultiLangString
  fun resolveFolderChildInfos(): List<FolderChildInfo>
  fun resolvePageHeadline(): String
  fun resolvePageModifIsoDate(): String
  fun resolvePageHighResImage(lastRetrieval: Instant? = null): ByteArray?
}

/**
 * This is a getter, so the server URL is read on every access rather than captured once.
 */
internal val baseURL: String get() = de.zalrarix.aipbrowserde.ServerUrls.aip

internal val vfrRootURL: String get() = "${baseURL}/BasicVFR"
internal val ifrRootURL: String get() = "${baseURL}/BasicIFR"

internal val vfrEntryURL get() = "${vfrRootURL}/pages/C00001.html"
internal val ifrEntryURL get() = "${ifrRootURL}/pages/C00001.html"


private val months = mapOf(
    "JAN" to 1,
    "FEB" to 2,
    "MAR" to 3,
    "APR" to 4,
    "MAY" to 5,
    "JUN" to 6,
    "JUL" to 7,
    "AUG" to 8,
    "SEP" to 9,
    "OCT" to 10,
    "NOV" to 11,
    "DEC" to 12,
)

internal val PNG_BASE64_HEADER = "data:image/png;base64,"

/** In order to correctly identify AIP pages by their id, it is crucial to
 *  resolve their AIPType. This function only supports permanent ids.
 * */
fun aipTypeOfPermId(permId: String): AIPType = try {
    // Only the first character decides; an empty id takes the else branch, and the
    // IllegalArgumentException is rethrown wrapped in a plain Exception.
    when (permId.take(1)) {
        "V" -> AIPType.VFR
        "I" -> AIPType.IFR
        else -> throw IllegalArgumentException("Not a valid permId: '${permId}'")
    }
} catch (e: Exception) {
    throw Exception("Could not resolve AIP type of: '${permId}'", e)
}

/**
 * Example: "VC00001" becomes vfrRootURL plus "/pages/C00001.html", and idFromPermaLink maps that
 * link back to "VC00001".
 */
fun resolveAbsolutePermaLink(permId: String): String = try {
    when (permId.take(1)) {
        "V" -> vfrRootURL + "/pages/${permId.substring(1)}.html"
        "I" -> ifrRootURL + "/pages/${permId.substring(1)}.html"
        else -> throw IllegalArgumentException("Not a valid permId: '${permId}'")
    }
} catch (e: Exception) {
    throw Exception("Could not resolve absolute perma-link for: '${permId}'", e)
}

fun idFromPermaLink(permaLink: String): String =
    idFromPermaLinkName(aipTypeOfWebLink(permaLink), permaLink.substringAfterLast('/').substringBeforeLast('.'))
private fun idFromPermaLinkName(aipType: AIPType, permaLinkName: String) = "${aipType.prefix}${permaLinkName}"

internal fun String.aipDateToIsoDate(): LocalDate {
    // Expected format: "<day> <MON> <year>"
    val tokens = split(" ")
    // A missing token, a non-numeric day or year, or an unknown month abbreviation (through !!)
    // throws instead of returning.
    val year = tokens[2].toInt()
    val month = months[tokens[1]]!!
    val day = tokens[0].toInt()
    return LocalDate(year, month, day)
}

internal fun aipTypeOfWebLink(webLink: String): AIPType {
    // The type name is matched case-insensitively anywhere in the link, and VFR is checked first.
    return if(webLink.contains("BasicVFR", ignoreCase = true)) {
        AIPType.VFR
    } else if(webLink.contains("BasicIFR", ignoreCase = true)) {
        AIPType.IFR
    } else {
        throw Exception("Could not resolve AIP type for: '${webLink}'")
    }
}

internal fun createHTMLScraperHTTPClient(): HttpClient = HttpClient(engineFactory) {
    install(HttpTimeout) {
        // The limits are 30 s for a whole request and 5 s to connect.
        requestTimeoutMillis = 30_000
        connectTimeoutMillis = 5_000
    }

    install(HttpRequestRetry) {
        // Server error responses are retried up to five times with a constant delay between tries.
        retryOnServerErrors(maxRetries = 5)
        constantDelay()
    }

    install(ContentEncoding) {
        // These quality values advertise deflate as preferred over gzip.
        deflate(1.0F)
        gzip(0.9F)
    }

    followRedirects = true
}
