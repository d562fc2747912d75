/*
 * Serializable settings for a set of pages; every property has a default, so decoding accepts JSON
 * that omits any key, and pageFormat falls back to "pdf".
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.GeoShape
import kotlinx.serialization.Serializable

@Serializable
data class PagesConfig(
    val coveredArea: List<GeoShape>? = null,
    val references: List<String>? = null,
    val pageFormat: String = "pdf",
    val asSingleFile: Boolean? = null,
    val useICAOSubdirs: Boolean = false
)
