package de.zalrarix.aipbrowserde.model.aip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.mpdocview.compose.DocView
import de.zalrarix.mpdocview.compose.PainterDocument
import de.zalrarix.mpdocview.core.MoveHandler
import kotlinx.collections.immutable.persistentListOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MoveHandlerImplTest {
    private val geoInfo = GeoInfo("VP1", "2025-01-01", "2025-01-01", "SHA-256", "00", 1, 0, 200, 100, 0, 0, 200, 100)

    @Test
    fun `dragging a reference point on the page view moves it in page image pixels`() = runComposeUiTest {
        var geoReference = AIPPageGeoReference("VP1", geoInfo, persistentListOf(GeoRefPoint(10.0, 51.0, 50.0, 50.0)))
        val moveHandler = MoveHandlerImpl({ geoReference }, { geoReference = it }, 20f)
        val document = PainterDocument().apply {
            painter = BitmapPainter(ImageBitmap(200, 100))
            enableAutoFit()
        }
        // The 200 x 100 page fits a 400 x 200 px view at scale 2: the reference point shows at (100, 100).
        setContent {
            val size = with(LocalDensity.current) { Modifier.size(400.toDp(), 200.toDp()) }
            Box(size) { DocView(document, MoveHandler(moveHandler::move)) }
        }
        onRoot().performTouchInput {
            down(Offset(100f, 100f))
            repeat(8) { moveBy(Offset(10f, 0f)) }
            up()
        }
        // The point follows the pointer from where the drag took it (after the touch slop), at half the view's pace.
        val moved = geoReference.refPoints.single()
        assertEquals(50.0, moved.y)
        assertTrue(moved.x in 60.0..90.0, "x = ${moved.x}")
    }
}
