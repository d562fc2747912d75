/*
 * Pairs optional page image bytes with a flag saying whether the page geo-reference is consistent.
 */
package de.zalrarix.aipbrowserde.model.aip

data class PageImageResult(val pageImage: ByteArray?, val pageGeoReferenceIsConsistent: Boolean)
