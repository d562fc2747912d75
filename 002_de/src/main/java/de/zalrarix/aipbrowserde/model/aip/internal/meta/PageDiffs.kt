package de.zalrarix.aipbrowserde.model.aip.internal.meta

/**
 * Old and new metadata for one page id; either side may be null.
 */
data class PageDiffs(
    val changeType: PageChangeType,
    val geoRefAction: GeoRefAction,
    val id: String,
    val oldPage: PageMetadata?,
    val newPage: PageMetadata?,
    val geoRefs: AIPPageGeoReference?
)

/** How a page changed between two core models (written from its callers in AIPModelDiff.kt). */
enum class PageChangeType { CREATED, UPDATED, DELETED }

/** What its geo-info needs after a page change (written from its callers in AIPModelDiff.kt); NONE is left blank. */
enum class GeoRefAction { NONE, CHECK, UPDATE, DELETE }
