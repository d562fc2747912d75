/*
 * Adapts AIPImporter.resolveFolderLinksAndThumbnails to a four-argument function value returning
 * Unit, so the held importer can be passed where a callback of that shape is needed.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.GetFolderChildIdForChildIndex
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceCurrentLink
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceThumbnailImage
import kotlin.jvm.functions.Function4

// Bound reference to AIPImporter.resolveFolderLinksAndThumbnails.
internal class AIPModelImplResolveFolder1(private val receiver: AIPImporter):
    Function4<String,InsertOrReplaceCurrentLink,InsertOrReplaceThumbnailImage,GetFolderChildIdForChildIndex,Unit> {
    override fun invoke(p0: String, p1: InsertOrReplaceCurrentLink, p2: InsertOrReplaceThumbnailImage, p3: GetFolderChildIdForChildIndex) {
        // p0 and the three callbacks (current link, thumbnail image, child id by index) go to the
        // importer in order. Nothing here catches what the importer throws.
        receiver.resolveFolderLinksAndThumbnails(p0, p1, p2, p3)
    }
}
