package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import kotlin.time.Instant

/**
 * Reads values from one AIP HTML page; the dates are ISO strings.
 */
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
  /**
   * The importer treats a null result as unchanged.
   */
  fun resolvePageHighResImage(lastRetrieval: Instant? = null): ByteArray?
}
