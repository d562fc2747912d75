/*
 * Serializable GeoShape described by a list of GeoPoint vertices, kept in list order when encoded.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoPolygon")
data class GeoPolygon(
    val points: List<GeoPoint>
) : GeoShape
