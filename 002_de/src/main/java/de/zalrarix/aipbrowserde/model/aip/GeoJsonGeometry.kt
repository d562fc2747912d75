/*
 * Serializable GeoShape holding a geoJsonFile string and an optional distance that defaults to
 * null when omitted.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoJsonGeometry")
data class GeoJsonGeometry(
    val geoJsonFile: String,
    val distance: Double? = null,
) : GeoShape
