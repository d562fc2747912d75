/*
 * Immutable record pairing a name with two modification-date strings.
 */
package de.zalrarix.aipbrowserde

data class GetAllGeoInfosWhichNeedUpdates(
    val name: String,
    val geoModifIsoDate: String,
    val pageModifIsoDate: String
)
