/*
 * Starts a trip-kit export from the UI when at least one region is selected. It clears any earlier
 * progress, sets the export message and shows the activity overlay. It then stores a new progress
 * handler that forwards each progress update to the UI, and hands that stored handler to the view
 * model. With no region selected, nothing is shown and only an error message is added to the
 * model.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.runtime.State
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState

suspend fun runTripKitExport(aipModel: AIPModel,
                             viewModel: TripKitViewModel,
                             vms: State<TripKitViewModelState>,
                             setActivityProgress: (ActivityProgress?) -> Unit,
                             setActivityMessage: (String) -> Unit,
                             setShowActivityProgress: (Boolean) -> Unit,
                             setProgressReporter: (TripKitExportProgressHandler?) -> Unit,
                             getProgressReporter: () -> TripKitExportProgressHandler?) {
    // Reads the view-model state as it is at call time.
    if ( vms.value.regionSelection.isNotEmpty ) {
        // Clears progress left over from an earlier run before the overlay appears.
        setActivityProgress(null)
        setActivityMessage(
            """
                                                <h2>Trip-Kit export</h2><br>
                                                <br>
                                                The selected trip kit data is now exported. This may take a while. Please be patient.<br>
                                                <br>
                                                """
        )
        setShowActivityProgress(true)
        // The handler is stored through the setter first, so the view-model call below can read it
        // back non-null.
        setProgressReporter( TripKitExportProgressHandlerImpl(
            "",
            aipModel) { ap ->
            setActivityProgress( ap )
        } )
        // Read back the reporter that was just stored.
        viewModel.exportTripKit(getProgressReporter()!!)
    }
    else {
        // The overlay is not shown in this case, so the error reaches the user only through the
        // model's messages.
        aipModel.addMessage(AIPModelMessageType.ERROR, "Trip-Kit Export", "Could not export trip-kit because no region was selected.")
    }
}
