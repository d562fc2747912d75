/*
 * Wraps AIPImporter.resolveFolderLinksAndThumbnails as a four-argument function value. It forwards
 * a string together with callbacks that store current links and thumbnail images and one that
 * looks up a folder child id by index.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.GetFolderChildIdForChildIndex
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceCurrentLink
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceThumbnailImage

internal class ResolveFolderLinksFunction(
    private val receiver: AIPImporter
) : Function4<String, InsertOrReplaceCurrentLink, InsertOrReplaceThumbnailImage, GetFolderChildIdForChildIndex, Unit> {
    override fun invoke(p1: String, p2: InsertOrReplaceCurrentLink, p3: InsertOrReplaceThumbnailImage, p4: GetFolderChildIdForChildIndex) = receiver.resolveFolderLinksAndThumbnails(p1, p2, p3, p4)
}
