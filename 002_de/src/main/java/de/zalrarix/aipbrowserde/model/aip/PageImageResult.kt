/*
 * Holds optional page image bytes plus a flag on whether the page geo-reference is consistent.
 */
package de.zalrarix.aipbrowserde.model.aip

data class PageImageResult(
    val pageImage: ByteArray?,
    val pageGeoReferenceIsConsistent: Boolean
)
