/*
 * Collects GeoJSON features in insertion order, built either from an area's geometry or from a
 * longitude/latitude point. Write then outputs all collected features as one feature collection to
 * a file, so features added after a write appear only after the next write.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.internal.jts.Feature
import de.zalrarix.aipbrowserde.model.aip.internal.jts.GeoJsonFeatureCollectionWriter
import de.zalrarix.core.files.kxio.writeString
import kotlinx.io.files.Path
import org.locationtech.jts.io.geojson.OrientationTransformer

internal class GeoJsonFeatures {

	private val featureList: MutableList<Feature> = mutableListOf()
	/**
	 * Read-only view of the live list, so it shows features added later.
	 */
	val features: List<Feature>
		get() = featureList

	fun addFeature(
		geoArea: GeoArea,
		id: String,
		properties: Any?,
	) {
		// Polygon rings are reoriented counter-clockwise before storing, and the area must be a
		// GeoAreaImpl or the cast throws.
		featureList.add(
			Feature(
				geometry = OrientationTransformer.transformCCW((geoArea as GeoAreaImpl).geometry),
				id = id,
				properties = properties,
			)
		)
	}

	fun addFeature(
		longitude: Double,
		latitude: Double,
		id: String,
		properties: Any?,
	) {
		featureList.add(
			Feature(
				geometry = createPoint(longitude, latitude),
				id = id,
				properties = properties,
			)
		)
	}

	fun write(path: Path) {
		path.writeString(GeoJsonFeatureCollectionWriter().write(featureList))
	}

}
