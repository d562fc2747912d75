package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.performScrollTo
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.PageGeoReferenceEditor
import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelState
import de.zalrarix.aipbrowserde.viewmodel.aip.reference
import de.zalrarix.compose.images.ImageFactoryService
import de.zalrarix.compose.images.internal.ImageFactoryServiceImpl
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class AIPPageViewTest {
    private val calls = mutableListOf<String>()
    private val viewModel = object : AIPPageViewModel {
        override val viewModelState = MutableStateFlow(
            AIPPageViewModelState(
                aipVariant = AIPVariant.VFR, isUpdatingDatabase = false, primaryDevice = PrimaryDevice.POINTER,
                selection = AIPModelSelection(
                    reference = reference("EDDE Erfurt", isFolder = false), pageImage = byteArrayOf(1),
                    pageGeoReferenceUpdatesLocked = false
                ),
                editor = PageGeoReferenceEditor(), showGeoRefEditor = true, showMap = false,
                mapSelection = "Streets", showChartOverlay = true
            )
        )
        override val pageImageProvider = object : PageImageProvider {
            override val pageImgFitWidth = 100.0
            override val pageImgFitHeight = 100.0
            override suspend fun pageBytesToImgBytes(pageBytes: ByteArray?, pageId: String?): ByteArray? = null
            override fun clear() {}
        }
        override val mapModel: MapModel? = null
        override val supportExpertFunctions = true
        override fun setPageGeoReferenceUpdatesLocked(locked: Boolean) { calls += "locked=$locked" }
        override fun setCurrentDeprecatedHighResImageOffset(shiftX: Int, shiftY: Int) { calls += "offset $shiftX,$shiftY" }
        override fun autoAdjustImageOffset() { calls += "autoAdjust" }
        override fun syncGeoReferenceWithImageOffset() { calls += "sync" }
        override fun clearCurrentGeoReference() { calls += "clear" }
        override fun setGuessForPageGeoReference(numPoints: Int) { calls += "guess $numPoints" }
        override fun setCurrentGeoReference(shiftX: Int, shiftY: Int) { calls += "geoRef $shiftX,$shiftY" }
        override fun selectNextPage() { calls += "next" }
        override fun selectPreviousPage() { calls += "previous" }
        override fun setPageRotationOfSelectedPage(rotationOffset: Int) { calls += "rotation $rotationOffset" }
        override fun exportSelectedPages() { calls += "export" }
        override fun setShowGeoRefEditor(showGeoRefEditor: Boolean) { calls += "editor=$showGeoRefEditor" }
        override fun isAerodromeFolderReference(reference: AIPReference) = false
        override fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int) = false
        override fun setShowChartOverlay(showChartOverlay: Boolean) {}
        override fun toggleMapSelection() {}
        override fun removePeephole() {}
        override fun resetCenterLocationAndScale() {}
        override fun zoomInOnMap() {}
        override fun zoomOutOnMap() {}
        override fun dispose() {}
    }

    @BeforeTest
    fun setUp() {
        startKoin { modules(module { single<ImageFactoryService> { ImageFactoryServiceImpl() } }) }
    }

    @AfterTest
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun `page toolbar and geo-reference editor buttons reach the view model`() = runComposeUiTest {
        setContent { AIPPageView(viewModel) }
        onNodeWithContentDescription("Go to next page.").performClick()
        onNodeWithContentDescription("Rotate page 90˚ clockwise.").performClick()
        onNodeWithText("Sync Geo Reference With Image Offset").performScrollTo().performClick()
        onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        onNodeWithContentDescription("Open geo-editor...").performClick()
        assertEquals(listOf("next", "rotation 90", "sync", "locked=true", "editor=false"), calls)
    }
}
