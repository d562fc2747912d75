/*
 * Exposes insertOrReplaceHighResImage of an AIPDBManager as an InsertOrReplaceHighResImage
 * callback, passing three strings and the image bytes straight through. hashCode follows the
 * manager, so adapters that are equal also hash alike.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.internal.scraping.InsertOrReplaceHighResImage

internal class HighResImageAdapter(
    private val manager: AIPDBManager
) : InsertOrReplaceHighResImage {
    override fun invoke(p1: String, p2: String, p3: String, p4: ByteArray) = manager.insertOrReplaceHighResImage(p1, p2, p3, p4)

    // Adapters are equal when they delegate to the same manager.
    override fun equals(other: Any?) = other is HighResImageAdapter && other.manager == manager

    override fun hashCode() = manager.hashCode()
}
