package de.zalrarix.aipbrowserde.model.maps.layers.routes

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryGroup
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GeoRefPointMarkerTest {
    private val ellipsoid = GISContext.get().ellipsoidFactory.createWGS84()
    private val center = ellipsoid.createGeoCoordinate(10.0, 51.0)
    private val point = ellipsoid.createGeoCoordinate(10.2, 51.0)

    @Test
    fun markerIsDrawnAtItsPointAndSelectedWithinTheRadius() {
        val marker = GeoRefPointMarker(point, false, CmpGraphics)
        // The map shows its center at display pixel (50, 50); at 1 : 5 000 000 and 96 dpi a pixel is 1322.9
        // Web-Mercator metres, so the point 0.2° east is 22264 m or 16.8 px to the right, at (66.8, 50).
        val mapPane = VCMapPane(center, 2.0E-7).apply {
            setUseRelativeDisplayRefPoint(false)
            setDisplayRefPoint(RelativePosition(50.0, 50.0))
        }
        val layer = GeoGeometryVCMapLayer("georef", CmpGraphics)
        layer.setGeoGeometries(arrayOf(GeoGeometryGroup(listOf(marker))))
        val image = ImageBitmap(100, 100)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(image), Size(100f, 100f)) {
            layer.render(VCDrawScope(this, mapPane.mapState.value.viewport))
        }
        val pixels = image.toPixelMap()
        // Red ring of radius 5 * 3 px around the point, crosshair arms starting 3 px off it, nothing on it.
        assertTrue(pixels[77, 60].red > 0.9f && pixels[77, 60].alpha > 0.9f)
        assertTrue(pixels[66, 70].red > 0.9f && pixels[66, 70].alpha > 0.9f)
        assertEquals(0f, pixels[66, 50].alpha)
        assertEquals(0f, pixels[72, 56].alpha)

        val elevenMetresNorth = ellipsoid.createGeoCoordinate(10.2, 51.0001)
        assertTrue(marker.selectsOutline(elevenMetresNorth, 20.0))
        assertFalse(marker.selectsOutline(elevenMetresNorth, 5.0))
    }
}
