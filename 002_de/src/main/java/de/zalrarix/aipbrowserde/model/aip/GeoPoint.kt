/*
 * Serializable longitude and latitude pair used as polygon vertices; unlike its siblings, it is
 * not a GeoShape.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoPoint")
data class GeoPoint(
    val longitude: Double,
    val latitude: Double
)
