/*
 * A serializable GeoShape made of an ordered point list plus a distance.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoCorridor")
data class GeoCorridor(val points: List<GeoPoint>, val distance: Double) : GeoShape
