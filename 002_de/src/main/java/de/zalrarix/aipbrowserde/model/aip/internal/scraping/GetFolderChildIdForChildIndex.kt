/*
 * Maps a folder id and a 1-based child position to a stored id, or to null.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface GetFolderChildIdForChildIndex {
  fun invoke(folderId: String, childIndex: Int): String?
}
