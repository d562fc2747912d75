/*
 * Pairs a JTS geometry with an optional id and optional properties for GeoJSON output.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.jts

import org.locationtech.jts.geom.Geometry

class Feature(
    val geometry: Geometry,
    val id: String? = null,
    val properties: Any? = null
)
