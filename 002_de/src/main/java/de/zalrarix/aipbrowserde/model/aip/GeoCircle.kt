/*
 * Serializable circle of a center point and radius, tagged "GeoCircle" so it can be serialized
 * polymorphically as a GeoShape.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoCircle")
data class GeoCircle(val center: GeoPoint, val radius: Double) : GeoShape
