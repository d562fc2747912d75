/*
 * Wraps a JTS geometry as a GeoArea and answers containment and intersection by delegating to that
 * geometry.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoArea
import org.locationtech.jts.geom.Geometry

internal class GeoAreaImpl(
	val geometry: Geometry,
): GeoArea {

	override fun contains(longitude: Double, latitude: Double): Boolean {
		return geometry.contains(createPoint(longitude, latitude))
	}

	override fun intersects(other: GeoArea): Boolean {
		// The other area must also be a GeoAreaImpl, or the cast throws.
		return geometry.intersects((other as GeoAreaImpl).geometry)
	}

}
