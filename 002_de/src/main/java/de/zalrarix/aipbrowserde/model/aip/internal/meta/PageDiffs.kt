package de.zalrarix.aipbrowserde.model.aip.internal.meta

/**
 * Old and new metadata for one page id; either side may be null.
 */
internal data class PageDiffs(
    val changeType: PageChangeType,
    val geoRefAction: GeoRefAction,
    val id: String,
    val oldPage: PageMetadata?,
    val newPage: PageMetadata?,
    val geoRefs: AIPPageGeoReference?
)
