/*
 * Row tying a longitude/latitude pair to x/y values for one permPageId.
 */
package de.zalrarix.aipbrowserde

data class AIPGeoRefPointTuple(
    val id: Long,
    val permPageId: String,
    val longitude: Double,
    val latitude: Double,
    val x: Double,
    val y: Double
)
