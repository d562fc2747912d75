/*
 * Wraps a page's core PageMetadata with optional ICAO extracts, ARP location, geo-reference and
 * rotation offset, plus two aerodrome flags; the first three fields implement ExtendedMetadata,
 * the rest are page-specific.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts

data class ExtendedPageMetadata(
    override val aipVariant: AIPVariant,
    override val icaoExtracts: ICAOExtracts?,
    override val arpLocation: GeoPoint?,
    val pageGeoReference : AIPPageGeoReference?,
    val corePageMetadata: PageMetadata,
    val rotationOffset : Int?,
    val isAerodromePage : Boolean,
    val isDirectAerodromePage : Boolean
): ExtendedMetadata
