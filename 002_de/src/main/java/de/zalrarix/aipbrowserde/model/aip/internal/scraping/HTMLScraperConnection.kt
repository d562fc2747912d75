/*
 * Performs one blocking GET of a resource with browser-like headers and keeps the response, so the
 * accessor properties can later read its status, content type, final URL and body. execute must
 * run first. Before that call, or after it failed before any response arrived, each accessor
 * throws. A Range header limits the body when maxBodySize is positive, and If-Modified-Since
 * allows a 304 reply.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import kotlinx.coroutines.runBlocking

internal class HTMLScraperConnection(
    private val httpClient: HttpClient,
    private val resourceUrl: String,
    private val referrerUrl: String?,
    private val maxBodySize: Int = 0,
    private val lastModificationDate: GMTDate? = null
) {

    /**
     * Null until execute stores a response; every accessor below reads it.
     */
    private var httpResponse: HttpResponse? = null

    /**
     * Exceptions are logged, not thrown, so callers get null when no response arrived, while
     * non-2xx responses are still returned.
     */
    fun execute(): HttpResponse? {
        runBlocking {
            try {
                val httpRequestBuilder = HttpRequestBuilder()
                httpRequestBuilder.url(resourceUrl)
                httpRequestBuilder.headers {
                    append("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36")

                    if (referrerUrl != null)
                        append("Referer", referrerUrl)
                    else
                        append("Referer", baseURL)

                    if (lastModificationDate != null)
                        append("If-Modified-Since", lastModificationDate.toHttpDate())

                    // request only the first maxBodySize bytes
                    if (maxBodySize > 0)
                        // The range end is inclusive, so maxBodySize 1024 gives bytes=0-1023.
                        append("Range", "bytes=0-${maxBodySize - 1}")
                }
                httpRequestBuilder.method = HttpMethod.Get
                httpResponse = HttpStatement(httpRequestBuilder, httpClient).execute()

                // A 304 or 403 is only logged at debug level, and any other status outside
                // 200..299 is logged as an error.
                val status = httpResponse!!.status.value
                when {
                    status in 200..299 -> { log.debug { "Downloaded resource '$resourceUrl' with content typ '${httpResponse?.headers?.get("content-type")}'." } }
                    status == 304 -> log.debug { "Resource '$resourceUrl' unchanged since $lastModificationDate." }
                    status == 403 -> log.debug { "Access denied for resource '$resourceUrl'." }
                    else -> log.error { "Could not download resource '$resourceUrl'." }
                }
            } catch (t: Exception) {
                log.error(t) { "Unexpected error while downloading resource '$resourceUrl': ${t.message}" }
            }
        }
        return httpResponse
    }

    val statusValue: Int get() {
        return httpResponse?.status?.value ?: throw Exception("No status value available.")
    }

    val contentType: String get() {
        return httpResponse?.headers?.get(HttpHeaders.ContentType) ?: throw Exception("No content type available.")
    }

    val location: String get() {
        // Uses the URL of the request behind the response, which may differ from resourceUrl if
        // the client followed redirects.
        return httpResponse?.request?.url?.toString() ?: throw Exception("No location available.")
    }

    val string: String? get() {
        var content: String? = null
        runBlocking {
            val response = httpResponse ?: throw Exception("No httpResponse available to get string.")
            // Statuses outside 200..299, such as 304, yield null rather than a body.
            if (response.status.value in 200..299) content = response.body<String?>()
        }
        return content
    }

    val bytes: ByteArray? get() {
        var content: ByteArray? = null
        runBlocking {
            val response = httpResponse ?: throw Exception("No httpResponse available to get bytes.")
            // Raw bytes follow the same 2xx rule as string.
            if (response.status.value in 200..299) content = response.body<ByteArray?>()
        }
        return content
    }
}
