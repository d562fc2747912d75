/*
 * Collects GeoJSON features in memory and writes them out as one feature collection. Areas are
 * stored as their geometry, and points are built from longitude and latitude. write renders the
 * whole list through the collection writer and stores the text at the given path. Features build
 * up across calls in insertion order.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.internal.jts.Feature
import de.zalrarix.aipbrowserde.model.aip.internal.jts.GeoJsonFeatureCollectionWriter
import de.zalrarix.core.files.kxio.writeString
import kotlinx.io.files.Path
import org.locationtech.jts.io.geojson.OrientationTransformer

internal class GeoJsonFeatures {

    val features = mutableListOf<Feature>()

    /**
     * Add a feature.
     *
     * @param geoArea the polygon.
     * @param id the identifier.
     * @param properties the properties.
     */
    fun addFeature(
        geoArea: GeoArea,
        id: String,
        properties: Any? = null
    ) {
        // Counter-clockwise orientation!
        val geometry = (geoArea as GeoAreaImpl).geometry
        val geometryCCW = OrientationTransformer.transformCCW(geometry)
        features.add(
            Feature(
                geometry = geometryCCW,
                id = id,
                properties = properties
            )
        )
    }
    fun addFeature(longitude: Double, latitude: Double, id: String, properties: Any? = null) {
        features.add(Feature(
            geometry = createPoint(longitude, latitude),
            id = id,
            properties = properties
        ))
    }

    /**
     * Writes every feature added so far; the list is not cleared, so a later write includes them
     * again.
     */
    fun write(path: Path) {
        path.writeString(
            GeoJsonFeatureCollectionWriter().write(features)
        )
    }
}
