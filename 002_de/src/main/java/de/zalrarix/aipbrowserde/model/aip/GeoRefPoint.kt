/*
 * Pairs a longitude and latitude with an x/y coordinate, serialized under the name "GeoRefPoint".
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoRefPoint")
data class GeoRefPoint(
    val longitude: Double,
    val latitude: Double,
    val x: Double,
    val y: Double
)
