/*
 * Serializable value holding an aerodrome's name and code, with longitude positionally before
 * latitude.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

@Serializable
data class AerodromeLocation(
    val name: String,
    val icaoCode: String,
    val longitude: Double,
    val latitude: Double
)
