/*
 * Draws the grid cell for the SW region through TripKitRegionItem, and sends each toggle to the
 * view model as a copy of the current selection with only sw changed.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitRegion
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitRegionSelection
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState

internal class TripKitSwRegionItem(
  private val selection: TripKitRegionSelection,
  private val viewModel: TripKitViewModel,
  private val shape: RoundedCornerShape,
  private val vmsState: State<TripKitViewModelState>
) {

  @Composable
  operator fun invoke(item: LazyGridItemScope) {
    // The callback is remembered per view model and selection, so a new selection rebuilds it and
    // no toggle copies an old one.
    TripKitRegionItem(
      shape,
      vmsState,
      TripKitRegion.SW,
      selection.sw,
      remember(viewModel, selection) {
        { isSelected: Boolean -> viewModel.setRegions(selection.copy(sw = isSelected)) }
      }
    )
  }
}
