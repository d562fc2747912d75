/*
 * Starts a trip-kit export for the regions selected in the view model state, or adds an error
 * message to the model if none are selected. Progress reaches the screen through the shared
 * Compose states, and the reporter stays in the caller's ref holder.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState
import de.zalrarix.core.progress.ProgressReporter
import kotlin.jvm.internal.Ref

private suspend fun exportTripKitSelection(
  progressReporter: Ref.ObjectRef<ProgressReporter>,
  aipModel: AIPModel,
  viewModel: TripKitViewModel,
  vmsState: State<TripKitViewModelState>,
  activityProgress: MutableState<ActivityProgress?>,
  activityMessage: MutableState<String>,
  showActivityProgress: MutableState<Boolean>
) {
  if (vmsState.value.regionSelection.isNotEmpty()) {
    // Progress is cleared before the dialog opens so a value from an earlier run is not shown.
    activityProgress.value = null
    activityMessage.value = """
                                                <h2>Trip-Kit export</h2><br>
                                                <br>
                                                The selected trip kit data is now exported. This may take a while. Please be patient.<br>
                                                <br>
                                                """
    showActivityProgress.value = true
    // The reporter is stored in the shared ref before the export starts, and its callback writes
    // each update into activityProgress for the dialog.
    progressReporter.element = TripKitExportProgressHandlerImpl("", aipModel) { newProgress ->
      activityProgress.value = newProgress
    }
    viewModel.exportTripKit(progressReporter.element as TripKitExportProgressHandler)
  } else {
    // With an empty selection, no dialog opens and the view model is not called.
    aipModel.addMessage(
      AIPModelMessageType.ERROR,
      "Trip-Kit Export",
      "Could not export trip-kit because no region was selected."
    )
  }
}
