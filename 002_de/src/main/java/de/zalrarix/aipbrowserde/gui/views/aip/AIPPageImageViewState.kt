/*
 * Builds view state for an AIP page image and loads the page bitmap as a rotated painter.
 * aipPageImageViewState collects the view-model state inside a composition and derives the touch
 * flag. loadRotatedPainter then reads the selected page's rotation offset, creates the bitmap and
 * installs the resulting painter on the document.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelState
import de.zalrarix.compose.images.ImageFactoryService
import de.zalrarix.compose.painter.RotatePainter
import de.zalrarix.mpdocview.compose.PainterDocument
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class AIPPageImageViewState(
    vmsState: State<AIPPageViewModelState>,
    val isTouchDevice: Boolean,
) : KoinComponent {

    /**
     * Delegates to the collected State, so each read returns the state's current value.
     */
    val vms: AIPPageViewModelState by vmsState
    val imageFactoryService: ImageFactoryService by inject()
    /**
     * Evaluated once when the object is built, unlike vms, which reads the State again on every
     * access.
     */
    val symbolColor = if (vms.selection.pageGeoReferenceUpdatesLocked) symbolColorLocked else symbolColorUnlocked
}

// Collecting the state and remembering have to happen inside a composition, so they are done here.
@Composable
internal fun aipPageImageViewState(viewModel: AIPPageViewModel): AIPPageImageViewState {
    val vmsState = viewModel.viewModelState.collectAsState()
    // Keyed on primaryDevice, so the comparison runs again only when the device kind changes.
    val isTouchDevice = remember(vmsState.value.primaryDevice) {
        vmsState.value.primaryDevice == PrimaryDevice.TOUCH
    }
    return AIPPageImageViewState(vmsState, isTouchDevice)
}

internal suspend fun loadRotatedPainter(
    state: AIPPageImageViewState,
    viewModel: AIPPageViewModel,
    imgSelection: PageEditorImageSelection,
    document: PainterDocument,
): RotatePainter? {
    // A missing page or offset falls back to 0, meaning no rotation. The same offset is passed to
    // both image creation and the painter.
    val pageRotationOffset = state.vms.selection.page?.rotationOffset?.toInt() ?: 0
    val bitmap = createActualPageImage(
        viewModel,
        state.vms.selection,
        imgSelection,
        state.imageFactoryService,
        pageRotationOffset,
    )
    // When no bitmap is produced, document.painter keeps its previous value and null is returned.
    return if (bitmap != null) {
        val painter = RotatePainter(BitmapPainter(bitmap), pageRotationOffset)
        document.painter = painter
        painter
    } else {
        null
    }
}
