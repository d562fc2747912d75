/*
 * Shows every aerodrome location from the AIP model as a circle marker on a map layer and turns a
 * tap near a marker into selecting a page for that aerodrome. The init block starts a coroutine
 * that, for each emitted AIPModelState, builds new markers from the locations, stores them in
 * aerodromePointMarkers, hands them to the base layer and asks for a redraw. The event handler
 * reads that same list on every tap. It measures the geodesic distance from the tap to each
 * marker. For the first marker within tolerance, it looks up the folder reference by ICAO code,
 * then the closest page reference, and selects that page in the model.
 */
package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.geo.Ellipsoid
import de.zalrarix.mpmappane.core.layers.geom.GeoGeometry
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryGroup
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapEventHandler
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class AerodromeLocationsLayer(
    id: String,
    private val coroutineScope: CoroutineScope,
    private val aipModel: AIPModel,
    internal val ellipsoid: Ellipsoid,
    graphics: VCGraphics,
) : GeoGeometryVCMapLayer(id = id, graphics), KoinComponent {

    private val aerodromeStyles = AerodromeStyles.styles(graphics)

    /**
     * Taken from the shared styles, so hit testing uses the same size factor as the drawn circles.
     */
    private val scale: Int = aerodromeStyles.s

    /**
     * Replaced as a whole on every model update and read by the tap handler, so taps are tested
     * against the latest markers.
     */
    internal var aerodromePointMarkers = listOf<AerodromePointMarker>()

    init {
        // The collection runs in the given scope for as long as that scope lives. Each new state
        // rebuilds all markers from scratch.
        coroutineScope.launch {
            aipModel.aipModelState.collect { newAIPModelState: AIPModelState ->
                val newAerodromePointMarkers = mutableListOf<AerodromePointMarker>()

                newAIPModelState.aerodromeLocations.values.forEach { aerodromeLocation ->
                    val icaoCode = aerodromeLocation.icaoCode

                    // Longitude comes first and latitude second.
                    val coordinate =
                        ellipsoid.createGeoCoordinate(
                            aerodromeLocation.longitude,
                            aerodromeLocation.latitude,
                        )
                    // Every rebuilt marker starts unselected, so every marker is drawn in the
                    // standard style.
                    newAerodromePointMarkers += AerodromePointMarker(
                        icaoCode = icaoCode,
                        point = coordinate,
                        selected = false,
                        graphics = graphics,
                    )
                }

                aerodromePointMarkers = newAerodromePointMarkers.toList()

                // All markers are passed together as one GeoGeometryGroup, wrapped in a
                // one-element vararg array.
                setGeoGeometries(
                    *arrayOf<GeoGeometry>(
                        GeoGeometryGroup(
                            elements = aerodromePointMarkers,
                        )
                    )
                )

                // A redraw is requested only if a callback has been set.
                onRedrawRequested?.let { onRedrawRequested ->
                    onRedrawRequested()
                }
            }
        }

        setEventHandler(
            object : AbstractVMapEventHandler() {
                override fun select(location: CoordinateTriple): Boolean {
                    // Selection tolerance scales with the marker size and the current zoom level.
                    val radiusMeters = 10 * scale * mapState.viewport.worldMetersPerPixel
                    // With scale 3 the radius is 30 pixels converted to meters, so at 20 meters
                    // per pixel a tap within 600 m of a marker hits.
                    return testPointMarkers(location, radiusMeters, this@AerodromeLocationsLayer, aerodromePointMarkers)
                }

                private fun testPointMarkers(
                    location: CoordinateTriple,
                    radiusMeters: Double,
                    layer: AerodromeLocationsLayer,
                    pointMarkers: List<AerodromePointMarker>,
                ): Boolean {
                    // Markers are tested in list order, and the first one within the radius wins.
                    pointMarkers.forEach { pointMarker ->
                        if (pointMarker.selectsOutline(location.location, radiusMeters)) {
                            pointMarker.selected
                            // The two lookups are timed with monotonic marks only for the debug
                            // log.
                            val selectedFolderReferenceMark = TimeSource.Monotonic.markNow()
                            val selectedFolderReference =
                                layer.aipModel.getAerodromeFolderReferenceForIcaoCode(icaoCode = pointMarker.icaoCode)
                            val selectedFolderReferenceDuration = selectedFolderReferenceMark.elapsedNow()

                            val selectedPageReferenceMark = TimeSource.Monotonic.markNow()
                            val selectedPageReference =
                                layer.aipModel.getClosestPageReference(folderReference =selectedFolderReference)
                            val selectedPageReferenceDuration = selectedPageReferenceMark.elapsedNow()

                            // If no page reference is found, nothing is selected, but the tap
                            // still counts as handled.
                            if (selectedPageReference!=null) {
                                layer.aipModel.select(selectedPageReference)
                            }
                            log.debug { "Selected $selectedPageReference in $selectedFolderReferenceDuration and $selectedPageReferenceDuration." }
                            return true
                        }
                    }
                    return false
                }
            }
        )
    }

    private companion object {
        private val log = logging()
    }

    override fun render(mapDrawScope: VCDrawScope) {
        super.render(mapDrawScope)
    }

}
