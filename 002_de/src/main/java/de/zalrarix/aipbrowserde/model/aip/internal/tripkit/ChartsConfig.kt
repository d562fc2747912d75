/*
 * Chart settings for kotlinx serialization; each property has a default, so decoding accepts input
 * that omits any key.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.GeoShape
import kotlinx.serialization.Serializable

@Serializable
data class ChartsConfig(
    val coveredArea: List<GeoShape>? = null,
    val minInvScale: Double = 1.0,
    val maxInvScale: Double = 1000000.0,
    val imageFormat: String? = null,
    val preTransformImages: Boolean = false,
)
