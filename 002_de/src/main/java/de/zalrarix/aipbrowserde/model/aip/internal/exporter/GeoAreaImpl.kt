package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoArea
import org.locationtech.jts.geom.Geometry

/**
 * intersects casts the other area, so passing a different GeoArea implementation throws
 * ClassCastException.
 */
internal class GeoAreaImpl(
    val geometry: Geometry
) : GeoArea {

    /**
     * Follows JTS semantics, so a point lying exactly on the boundary is not contained.
     */
    override fun contains(longitude: Double, latitude: Double) = geometry.contains(createPoint(longitude, latitude))

    /**
     * Expects the other area to be a GeoAreaImpl as well.
     */
    override fun intersects(other: GeoArea) = geometry.intersects((other as GeoAreaImpl).geometry)
}
