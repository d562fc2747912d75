/*
 * Holds one immutable snapshot of the selection: an AIP reference and its path, a page with image
 * bytes and checksum, its geo-reference with two flags, and a deprecated page image with x and y
 * offsets.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * The defaults describe an empty selection: no reference or page, an empty path, a geo-reference
 * not marked consistent, and its updates locked.
 */
data class AIPModelSelection(
    val reference: AIPReference? = null,
    val referencePath: ImmutableList<AIPReference> = persistentListOf(),
    val page: AIPPage? = null,
    val pageThumbnail: ByteArray? = null,
    val pageImage: ByteArray? = null,
    val origChecksumHexValue: String? = null,
    val origChecksumAlgorithm: String? = null,
    val pageGeoReference: AIPPageGeoReference? = null,
    val pageGeoReferenceIsConsistent: Boolean = false,
    val pageGeoReferenceUpdatesLocked: Boolean = true,
    val deprecatedPageImage: ByteArray? = null,
    val deprecatedPageImageXOffset: Int = 0,
    val deprecatedPageImageYOffset: Int = 0
)
