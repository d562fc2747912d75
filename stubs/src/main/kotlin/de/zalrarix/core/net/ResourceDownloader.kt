// A replacement for the maker's de.zalrarix.core.net.ResourceDownloader: one GET over the ktor HttpClient the caller
// passes in; with cacheValidationTime > 0 it asks If-Modified-Since and a 304 calls no callback.
package de.zalrarix.core.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import kotlin.coroutines.cancellation.CancellationException

class ResourceDownloader(private val httpClient: HttpClient, private val userAgent: String) {

    /**
     * Calls processResponse with the body, or handleNetworkError with a message, before it returns.
     * progress gets 0..1 while the body arrives, when the server names its length.
     * cacheValidationTime is the local copy's modification time in epoch milliseconds, 0 for none.
     */
    suspend fun downloadResource(
        url: String,
        progress: ((Float) -> Unit)? = null,
        processResponse: (ByteArray) -> Unit,
        handleNetworkError: (String) -> Unit,
        cacheValidationTime: Long = 0L
    ) {
        val bytes = try {
            val response = httpClient.get(url) {
                header(HttpHeaders.UserAgent, userAgent)
                if (cacheValidationTime > 0) header(HttpHeaders.IfModifiedSince, GMTDate(cacheValidationTime).toHttpDate())
                if (progress != null) onDownload { received, length ->
                    if (length != null && length > 0) progress(received.toFloat() / length)
                }
            }
            if (response.status == HttpStatusCode.NotModified) return
            if (!response.status.isSuccess()) {
                handleNetworkError("Download of '$url' failed: HTTP ${response.status}.")
                return
            }
            response.body<ByteArray>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleNetworkError("Download of '$url' failed: $e")
            return
        }
        processResponse(bytes)
    }
}
