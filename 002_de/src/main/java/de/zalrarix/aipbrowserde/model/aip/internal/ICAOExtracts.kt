/*
 * Holds an aerodrome's name with its ICAO country and code.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

data class ICAOExtracts(
    val aerodromeName: String,
    val icaoCountry: String,
    val icaoCode: String,
    val isArtificial: Boolean = false
)
