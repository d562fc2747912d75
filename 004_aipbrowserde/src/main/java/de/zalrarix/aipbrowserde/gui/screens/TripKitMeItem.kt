/*
 * Renders one grid cell for the ME region by passing the shape, the state holder and the
 * selection's me value to TripKitRegionItem, then sends any change back to the view model.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitRegion
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitRegionSelection
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState

/**
 * When the value changes, the whole selection is copied with only me replaced, so the other
 * regions keep the values from the selection given here, and the copy goes to setRegions.
 */
@Composable
fun LazyGridItemScope.tripKitScreenMeItem(
    selection: TripKitRegionSelection,
    viewModel: TripKitViewModel,
    shape: RoundedCornerShape,
    vmsDelegate: State<TripKitViewModelState>,
) { TripKitRegionItem(shape, vmsDelegate, TripKitRegion.ME, selection.me) { v -> viewModel.setRegions(selection.copy(me = v)) } }
