/*
 * Describes a rectangle by its west, south, east and north edges, encoded as a "GeoRectangle"
 * GeoShape.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoRectangle")
data class GeoRectangle(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
) : GeoShape
