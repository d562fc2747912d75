/*
 * One scraped folder entry, either a subfolder or a page, with its link, bilingual title and
 * optional thumbnail.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString

data class FolderChildInfo(
  val isFolder: Boolean,
  val childCurrentLink: String,
  val childTitle: AIPMultiLangString,
  val thumbnailBytes: ByteArray?
)
