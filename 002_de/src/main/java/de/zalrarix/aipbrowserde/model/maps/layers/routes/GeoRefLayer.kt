/*
 * Draws a page's georeference points as map markers and lets the user drag them to re-georeference
 * the page. A coroutine collects the model state, and setGeoRef rebuilds the markers when the
 * selected page's reference points change. The event handler hit-tests markers on select. On move,
 * it shifts the chosen point by the drag delta in screen space and writes the updated georeference
 * back to the model. selectedRefPointIndex links the hit test and the drag; it indexes both the
 * marker list and refPoints, which are built in the same order.
 */
package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.geo.Ellipsoid
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryGroup
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapEventHandler
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

private val log = logging()

class GeoRefLayer(
  id: String,
  private val coroutineScope: CoroutineScope,
  private val aipModel: AIPModel,
  private val ellipsoid: Ellipsoid,
  private val isEditable: () -> Boolean,
  graphics: VCGraphics
) : GeoGeometryVCMapLayer(id, graphics), KoinComponent {
  // Last georeference applied; setGeoRef compares against it to skip unchanged states, and move
  // reads the dragged point from it.
  private var currentPageGeoReference: AIPPageGeoReference? = null
  private val geoRefStyles = GeoRefStyles.geoRefStyles(graphics)

  private val scale = geoRefStyles.s
  // Replaced as a whole list with one marker per reference point in refPoints order, so a marker
  // index equals its refPoints index.
  private var geoRefPointMarkers = listOf<GeoRefPointMarker>()
  // Null when no point is picked or the last hit test missed.
  private var selectedRefPointIndex: Int? = null

  init {
    coroutineScope.launch {
      aipModel.aipModelState.collect {
        setGeoRef(it)
      }
    }

    setEventHandler(object : AbstractVMapEventHandler() {
      // Id of the last drag gesture seen, so a different id marks the first move of a new drag.
      var moveId = -1L

      override fun select(location: CoordinateTriple): Boolean {
        if (isEditable()) {
          // Hit radius is 10 scaled pixels expressed in metres; with s = 3 and 2 m per pixel it is
          // 10 * 3 * 2 = 60 m.
          val radiusMeters = 10 * scale * mapState.viewport.worldMetersPerPixel
          return selectTestPointMarkers(
            location,
            radiusMeters,
            this@GeoRefLayer,
            geoRefPointMarkers
          )
        } else {
          // A non-editable layer drops any selection so a later edit session starts with none.
          selectedRefPointIndex = null
          return false
        }
      }

      override fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean {
        if (isEditable()) {
          val firstMove = moveId != id
          moveId = id

          // Drops an index that no longer fits the current refPoints, for example after switching
          // to a page with fewer points.
          selectedRefPointIndex?.let {
            if (currentPageGeoReference?.refPoints?.indices?.contains(it) != true) {
              selectedRefPointIndex = null
            }
          } ?: run {
            selectedRefPointIndex = null
          }

          var selectedGeoRefPoint = selectedRefPointIndex?.let {
            currentPageGeoReference?.refPoints?.get(it)
          }

          // Repeats the hit test at the start of each drag or when nothing is selected, so the
          // drag grabs the point under the pointer.
          if (selectedGeoRefPoint == null || firstMove) {
            select(location)
          }

          selectedGeoRefPoint = selectedRefPointIndex?.let {
            currentPageGeoReference?.refPoints?.get(it)
          }
          selectedGeoRefPoint?.let { refPoint ->
            val viewport = mapState.viewport
            // The delta is in display units, so the point is moved to screen space, shifted there
            // and converted back to longitude and latitude.
            val displayLocation = refPoint.run {
              viewport.toDisplayCoordinate(
                ellipsoid.createGeoCoordinate(longitude, latitude)
              )
            }

            val newDisplayLocation =
              viewport.createRasterCoordinate(
                displayLocation.x + deltaX,
                displayLocation.y + deltaY
              )

            val newLocation = viewport.toGeoCoordinate(newDisplayLocation)

            val newPageGeoReference = currentPageGeoReference?.let { refOfSelectedPage ->
              val newGeoRefPoint =
                refOfSelectedPage.refPoints[selectedRefPointIndex!!].copy(
                  longitude = newLocation.lonDeg,
                  latitude = newLocation.latDeg
                )

              refOfSelectedPage.copy(
                refPoints = refOfSelectedPage.refPoints.set(selectedRefPointIndex!!, newGeoRefPoint)
              )
            }

            // Hands the changed georeference to the model; currentPageGeoReference is not updated
            // here.
            aipModel.setGeoReferenceOfSelectedPage(newPageGeoReference)

            return true
          }
        }

        return false
      }

      private fun selectTestPointMarkers(
        location: CoordinateTriple,
        radiusMeters: Double,
        layer: GeoRefLayer,
        pointMarkers: List<GeoRefPointMarker>
      ): Boolean {
        // The first marker within the radius wins.
        for (pointMarker in pointMarkers) {
          if (pointMarker.selectsOutline(location.location, radiusMeters)) {
            layer.selectedRefPointIndex = pointMarkers.indexOf(pointMarker)
            return true
          }
        }
        layer.selectedRefPointIndex = null
        return false
      }
    })
  }

  internal fun setGeoRef(aipModelState: AIPModelState) {
    val newPageGeoReference = aipModelState.selection.pageGeoReference
    if (currentPageGeoReference != newPageGeoReference) {
      val current = currentPageGeoReference

      // Markers are rebuilt only when refPoints is a different list instance; a change with the
      // same list only updates currentPageGeoReference.
      if (newPageGeoReference != null &&
        (current == null || newPageGeoReference.refPoints !== current.refPoints)
      ) {
        createGeoRefPoints(newPageGeoReference)
        setGeoGeometries(arrayOf(GeoGeometryGroup(geoRefPointMarkers)))
        onRedrawRequested?.invoke()

      } else if (newPageGeoReference == null) {
        // Clearing requests a redraw only if markers were shown.
        if (geoGeometries.isNotEmpty()) {
          removeGeoGeometries()
          onRedrawRequested?.invoke()
        }
      }

      currentPageGeoReference = newPageGeoReference
    }
  }

  private fun createGeoRefPoints(pageGeoReference: AIPPageGeoReference) {
    try {
      val geoRefPointMarkers = mutableListOf<GeoRefPointMarker>()

      for (refPoint in pageGeoReference.refPoints) {
        val coordinate = ellipsoid.createGeoCoordinate(
          refPoint.longitude,
          refPoint.latitude
        )
        geoRefPointMarkers.add(GeoRefPointMarker(coordinate, false, graphics))
      }

      this.geoRefPointMarkers = geoRefPointMarkers.toList()
    } catch (e: Exception) {
      log.error(e) {
        "Could not create georeference points."
      }
    }
  }

  override fun render(mapDrawScope: VCDrawScope) {
    // The layer is drawn fully opaque while editable and at 0.25 otherwise; opacity is only
    // written when it changes.
    val newOpacity = if (isEditable()) {
      1.0f
    } else {
      0.25f
    }
    if (opacity != newOpacity) {
      opacity = newOpacity
    }

    super.render(mapDrawScope)
  }
}
