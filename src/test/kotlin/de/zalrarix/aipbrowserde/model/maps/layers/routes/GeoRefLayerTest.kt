package de.zalrarix.aipbrowserde.model.maps.layers.routes

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GeoRefLayerTest {
    private val ellipsoid = GISContext.get().ellipsoidFactory.createWGS84()
    private val geoInfo = GeoInfo("VP1", "2025-01-01", "2025-01-01", "SHA-256", "00", 1, 0, 100, 100, 0, 0, 100, 100)
    private val geoReference = AIPPageGeoReference("VP1", geoInfo, persistentListOf(GeoRefPoint(10.0, 51.0, 10.0, 10.0)))

    @Test
    fun `dragging a reference point's marker on the map moves the reference point`() {
        val stored = mutableListOf<AIPPageGeoReference?>()
        val aipModelState = MutableStateFlow(AIPModelState(selection = AIPModelSelection(pageGeoReference = geoReference)))
        val aipModel = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AIPModel::class.java)) { _, method, args ->
            when (method.name) {
                "getAipModelState" -> aipModelState
                "setGeoReferenceOfSelectedPage" -> stored.add(args[0] as AIPPageGeoReference?).let { null }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as AIPModel
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val layer = GeoRefLayer("georef", scope, aipModel, ellipsoid, { true }, CmpGraphics)
        // The map shows (10°, 51°), the reference point, at display pixel (50, 50); a pixel is 1322.9 Web-Mercator metres.
        val mapPane = VCMapPane(ellipsoid.createGeoCoordinate(10.0, 51.0), 2.0E-7).apply {
            setUseRelativeDisplayRefPoint(false)
            setDisplayRefPoint(RelativePosition(50.0, 50.0))
            addLayer("georef", layer)
        }

        // A drag away from the marker is not the layer's; a drag on it moves the point 20 px = 0.23768° east.
        assertFalse(mapPane.move(90.0, 90.0, 20.0, 0.0, 1L))
        assertTrue(mapPane.move(51.0, 49.0, 20.0, 0.0, 2L))
        val moved = stored.single()!!.refPoints.single()
        assertEquals(10.23768, moved.longitude, 1e-5)
        assertEquals(51.0, moved.latitude, 1e-9)
        assertEquals(10.0, moved.x)
        scope.cancel()
    }
}
