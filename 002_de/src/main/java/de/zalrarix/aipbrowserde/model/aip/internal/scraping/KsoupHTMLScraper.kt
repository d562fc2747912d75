/*
 * Downloads an AIP page over http or https through HTMLScraperConnection, parses it with Ksoup,
 * and reads metadata, titles, child entries and images from fixed positions in its markup. All
 * fetching for the page itself happens during construction: the page is loaded, a page with blank
 * body text is treated as a meta-refresh page and its target is loaded once, and then the header,
 * AIP type and relative permalink are cached in fields that the resolve methods read. Most lookups
 * index element children by position, so a layout change surfaces as an exception, usually wrapped
 * with the document location. Images arrive as PNG Base64 data strings that resolveImage strips
 * and decodes, while the print view may instead return PDF bytes unchanged.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Document
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.select.Elements
import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import de.zalrarix.core.logging.logging
import de.zalrarix.core.net.URI
import io.ktor.client.HttpClient
import io.ktor.util.date.GMTDate
import kotlin.io.encoding.Base64
import kotlin.time.Instant

internal class KsoupHTMLScraper(
    private val httpClient: HttpClient,
    uri: String,
    maxBodySize: Int = 0,
    private val lastRetrieval: Instant? = null,
) : HTMLScraper {

    /**
     * Converts the optional Instant to a GMTDate via epoch milliseconds; a null Instant stays
     * null.
     */
    private fun getConnection(
        resourceUri: String, referrerUri: String?, maxBodySize: Int, lastRetrieval: Instant? = null
    ): HTMLScraperConnection {
        return HTMLScraperConnection(
            httpClient, resourceUri, referrerUri, maxBodySize, lastRetrieval?.let { GMTDate(it.toEpochMilliseconds()) }
        )
    }

    /**
     * These initializers run in declaration order: body, header, aipType and relativePermaLink all
     * read doc, so doc must stay first.
     */
    private val doc: Document = followRedirect(getDoc(uri, maxBodySize), maxBodySize)
    private val body: Elements = doc.select("body")
    /**
     * Throws a NullPointerException during construction when the page has no header element.
     */
    private val header: Element = body.select("header").first()!!
    private val aipType: AIPType = resolveAIPType()
    private val relativePermaLink = resolveRelativePermaLink()


    private fun getDoc(uri: String, maxBodySize: Int): Document {
        val theURI = URI(uri)
        val scheme = theURI.scheme
        // Only http and https pass this check; every other scheme is rejected before any request
        // is made.
        when (scheme) {
            "http",
            "https" -> {}

            else -> throw IllegalArgumentException("URI scheme must be 'file', 'http' or 'https' but was '$scheme'")
        }

        getConnection(uri, null, maxBodySize).apply {
            execute()
            // The connection's location is used as the base URI, so doc.location() later returns
            // it and relative links resolve against it. A null body string is reported by status,
            // with 403 getting its own message.
            return this.string?.let { Ksoup.parse(it, location) } ?: run {
                val status = statusValue
                if (status == 403) throw Exception("Access denied for '$uri' by the server.")
                else throw Exception("Could not get document for '$uri'. Status = '${status}'.")
            }
        }
    }

    private fun followRedirect(doc: Document, maxBodySize: Int): Document {
        return try {
            doc.let {
                val body = it.select("body").first()
                // A page without body text is a meta-refresh redirect page.
                if (body?.text()?.isBlank() ?: true) {
                    val currentLink: String = it.location()!!
                    val currentLinkURI = URI(currentLink)
                    // Takes the second meta tag in head and strips the refresh prefix, e.g.
                    // content "0; url=pages/A B.html" gives "pages/A B.html", which becomes
                    // "pages/A%20B.html" and is resolved against the current location.
                    val redirectLink = it.select("head").select("meta")[1].attr("content").replaceFirst("0; url=", "")
                    val newUri = currentLinkURI.resolve(redirectLink.replace(" ", "%20")).toString()
                    // The fetched target is returned as is, so only one redirect hop is followed.
                    getDoc(newUri, maxBodySize)
                } else {
                    it
                }
            }
        } catch (e: Exception) {
            // Any failure here, such as fewer than two meta tags, is rethrown with the original
            // location attached.
            throw Exception("Could not follow redirect for: ${doc.location()}", e)
        }
    }

    override fun resolveAIPType(): AIPType = aipTypeOfWebLink(doc.location()!!)

    override fun resolveEffectiveIsoDate(): String = try {
        header.run {
            // Path: header, its first child, that child's first child, then its second child;
            // ownText ignores text inside nested elements.
            children()[0].children()[0].children()[1]
        }.ownText().aipDateToIsoDate().toString()
    } catch (e: Exception) {
        throw Exception("Could not resolve effective ISO date for: ${doc.location()}", e)
    }

    // Extracts the quoted value assigned to the given property in an inline head script.
    private fun resolvePropertyValueFromScripts(propertyKey: String): String = try {
        doc.select("head").first()!!.getElementsByTag("script").run {
            // Only the first script mentioning the key is used, and within it only the first
            // semicolon-separated statement that mentions it.
            filter { it.html().contains(propertyKey) }.map {
                it.html()
            }.first().split(";").filter {
                it.contains(propertyKey)
            }.map {
                // For a statement like var myPermalink = "pages/X.html" this keeps the text
                // between the first and last double quote, giving pages/X.html.
                it.substringBeforeLast("\"").substringAfter("\"")
            }.first()
        }
    } catch (e: Exception) {
        throw Exception("Could not resolve property value from scripts for: ${doc.location()}", e)
    }

    private fun resolveRelativePermaLink(): String = try {
        resolvePropertyValueFromScripts("myPermalink")
    } catch (e: Exception) {
        throw Exception("Could not resolve relative perma-link for: ${doc.location()}", e)
    }

    override fun resolveAbsolutePermaLink(): String = try {
        when (aipType) {
            AIPType.VFR -> "${vfrRootURL}/${relativePermaLink}"
            AIPType.IFR -> "${ifrRootURL}/${relativePermaLink}"
        }
    } catch (e: Exception) {
        throw Exception("Could not resolve absolute perma-link (${aipType}) for: ${relativePermaLink}", e)
    }

    override fun resolveCurrentLink(): String = doc.location()!!

    /**
     * Returns the last path segment without its extension, e.g. "pages/ABC.html" gives "ABC". A
     * slash or dot at index 0 is not treated as a separator, so "/x.html" gives "/x".
     */
    private fun linkNameWithoutExtension(uri: String): String = uri.let {
        val lastPartWithExtension = if (it.indexOf("/") > 0) {
            it.substring(it.lastIndexOf("/") + 1)
        } else {
            it
        }
        if (lastPartWithExtension.indexOf(".") > 0) {
            lastPartWithExtension.substring(
                0,
                lastPartWithExtension.lastIndexOf(".")
            )
        } else {
            lastPartWithExtension
        }
    }

    override fun resolvePermId(): String = try {
        // Relies on the cached relativePermaLink, so the ID follows the permalink script value,
        // not the current URL.
        aipType.prefix + linkNameWithoutExtension(relativePermaLink)
    } catch (e: Exception) {
        throw Exception("Could not resolve permanent ID (${aipType}) for: ${relativePermaLink}", e)
    }

    /**
     * Returns null for null input and, after a debug log, for data not starting with the PNG
     * header. strippedImgBase64 lives outside the try so the error message can report its length,
     * which stays null if stripping never happened.
     */
    private fun resolveImage(imgBase64: String?): ByteArray? {
        var strippedImgBase64: String? = null
        return try {
            imgBase64?.let {
                if (!it.startsWith(PNG_BASE64_HEADER)) {
                    log.debug { "Unknown image format: '${it.take(20)}'" }
                    // Non-local return from the inline let, leaving resolveImage with null.
                    return null
                }
                strippedImgBase64 = it.replaceFirst(PNG_BASE64_HEADER, "")
                if (strippedImgBase64!!.length % 4 != 0) throw Exception("Base64 string length is not a multiple of 4.")
                Base64.decode(strippedImgBase64!!)
            }
        } catch (e: Exception) {
            throw Exception(
                "Could not resolve image from base 64 string. (start='${imgBase64?.take(20)}', end='${
                    imgBase64?.takeLast(20)
                }', base64Length=${strippedImgBase64?.length})", e
            )
        }
    }

    /**
     * Reads the first child of the header's third child; its spans carry the German and English
     * title under lang attributes, and a missing language throws.
     */
    override fun resolveFolderTitle(): AIPMultiLangString = header.children()[2].run {
        children()[0].getElementsByTag("span").run {
            AIPMultiLangString(
                select("[lang=de]").first()!!.ownText(),
                select("[lang=en]").first()!!.ownText()
            )
        }
    }

    override fun resolveFolderChildInfos(): List<FolderChildInfo> {
        val currentLink: String = doc.location()!!
        val currentLinkURI = URI(currentLink)
        // Each li of the main element's first child yields one entry from its first anchor: class
        // "folder-link" marks a folder, and href is resolved against the document location.
        return body.select("main").first()!!.children()[0].run {
            getElementsByTag("li").map {
                it.getElementsByTag("a")[0].let { childElement ->
                    val childClass = childElement.attr("class")
                    val childRelativeLink = childElement.attr("href")
                    val childCurrentLink = currentLinkURI.resolve(childRelativeLink).toString()
                    val isFolder = childClass == "folder-link"
                    it.getElementsByTag("span").let { spans ->
                        val childTitle = AIPMultiLangString(
                            spans.select("[lang=de]").first()!!.ownText(),
                            spans.select("[lang=en]").first()!!.ownText()
                        )
                        if (isFolder) {
                            FolderChildInfo(isFolder, childCurrentLink, childTitle, null)
                        } else {
                            // Documents take a thumbnail from the img inside .document-icon; when
                            // absent the src is null and the image stays null.
                            val thumbnailBase64 = spans.select(".document-icon").first()?.select("img")?.first()
                                ?.attr("src")
                            FolderChildInfo(
                                isFolder, childCurrentLink, childTitle, resolveImage(thumbnailBase64)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shares the header's third child with resolveFolderTitle; the headline is its first
     * grandchild, the modification date the second.
     */
    override fun resolvePageHeadline(): String = header.children()[2].run {
        children()[0].children()[0].ownText()
    }

    override fun resolvePageModifIsoDate(): String = header.children()[2].run {
        children()[0].children()[1].ownText().aipDateToIsoDate().toString()
    }

    /**
     * resolvePrintLink runs outside resolvePrint's try, so a missing myURL script throws to the
     * caller instead of yielding null.
     */
    override fun resolvePageHighResImage(lastRetrieval: Instant?): ByteArray? = resolvePrint(resolvePrintLink(), lastRetrieval)

    private fun resolvePrintLink(): String {
        val relativePrintLink = doc.select("head").first()!!.getElementsByTag("script").run {
            // Unlike the permalink lookup, the myURL key is matched ignoring case, and failures
            // are not wrapped.
            filter { it.html().contains("myURL", true) }.map {
                it.html()
            }.first().split(";").filter {
                it.contains("myURL", true)
            }.map {
                it.substringBeforeLast("\"").substringAfter("\"")
            }.first()
        }
        return when (aipType) {
            AIPType.VFR -> "${vfrRootURL}/print/${relativePrintLink}"
            AIPType.IFR -> "${ifrRootURL}/print/${relativePrintLink}"
        }
    }

    private fun resolvePrint(uri: String, lastRetrieval: Instant? = null): ByteArray? = try {
        // Sends the page location as referrer with a body size of 0.
        getConnection(uri, doc.location(), 0, lastRetrieval).run {
            execute()
            val contentType = this.contentType
            val status = statusValue
            if (contentType == "application/pdf") {
                log.debug { "Process PDF from: '${uri}' with status ${status}" }
                // Non-local return from run: a PDF response is returned as raw bytes without
                // parsing.
                return this.bytes
            }
            log.debug { "Process image from: '${uri}' with status ${status}" }
            // Otherwise the response is parsed as HTML and the src of the first img having one is
            // decoded; any failure along the way, including a missing body, is logged and becomes
            // null.
            this.string?.let { Ksoup.parse(it, location) }?.select("body")?.first()!!.getElementsByTag("img")
                .attr("src").let { imgBase64 ->
                    resolveImage(imgBase64)
                }
        }
    } catch (e: Exception) {
        log.error(e) { "Processing image from: '${uri}' failed." }
        null
    }

    companion object {
        /**
         * One logger shared by all instances.
         */
        private val log = logging()
    }

}
