/*
 * Region contract: point membership, taking longitude before latitude, and overlap with another
 * area.
 */
package de.zalrarix.aipbrowserde.model.aip

interface GeoArea {
    fun contains(longitude: Double, latitude: Double): Boolean
    fun intersects(other: GeoArea) : Boolean
}
