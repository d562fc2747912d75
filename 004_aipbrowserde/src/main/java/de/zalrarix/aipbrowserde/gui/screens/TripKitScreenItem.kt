/*
 * Renders one card in a lazy list that sets up and starts a trip-kit export: fixed description
 * text, a target dropdown, a two-column grid of six region cells and an Export button. Data flows
 * one way: the UI reads TripKitViewModelState through vmsDelegate and hands user choices to
 * viewModel, so each state change redraws the card. The Export button starts runTripKitExport in
 * the caller's coroutine scope. Lambdas passed to it write progress, message and visibility into
 * MutableState holders owned by the caller, and store and read a progress reporter in a shared
 * Ref.ObjectRef.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitTarget
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState
import de.zalrarix.core.progress.ProgressReporter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The three MutableState parameters and progressReporter belong to the caller and are written here
 * only from the export callbacks. The caller must keep them alive for as long as an export
 * launched from this card can run.
 */
@Composable
internal fun LazyItemScope.TripKitScreenItem(
    viewModel: TripKitViewModel,
    vmsDelegate: State<TripKitViewModelState>,
    aipModel: AIPModel,
    coroutineScope: CoroutineScope,
    progressReporter: Ref.ObjectRef<ProgressReporter?>,
    buttonPadding: Dp,
    shape: RoundedCornerShape,
    descTextStyle: TextStyle,
    itemBoxPadding: PaddingValues,
    activityProgressDelegate: MutableState<ActivityProgress?>,
    activityMessageDelegate: MutableState<String>,
    showActivityProgressDelegate: MutableState<Boolean>
) {
    Box(
        modifier = Modifier.fillMaxWidth().background(Color.White).border(1.dp, primaryColor, shape),
    ) {

        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(itemBoxPadding),
        ) {
            // With no keys, remember parses the tagged text once while this item stays in
            // composition. Because the text never changes, recompositions skip re-parsing the <b>
            // markup.
            val description = remember {
                parseTaggedText(
                    """
                                        Create a standard trip-kit with just a few clicks and export it to the export directory of the application.
                                        Select your target flight planning software and all the geographical regions you are interested in and then hit <b>Export</b>.
                                        """
                )
            }
            Text(
                text = description,
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )

            Spacer(
                modifier = Modifier.height(10.dp)
            )

            // The options are every TripKitTarget entry in declaration order. The selected option
            // is read from the current state, so the shown choice changes only after setTarget
            // updates the view model state.
            TripKitDropdown(
                shape = shape,
                vmsState = vmsDelegate,
                options = TripKitTarget.entries.toTypedArray(),
                optionSelected = vmsDelegate.value.target,
                onOptionSelection = { target ->
                    viewModel.setTarget(target)
                },
                buttonPadding = buttonPadding
            )

            // The fixed 280.dp height gives the nested vertical grid a bounded height. A
            // vertically scrolling lazy grid cannot be measured with unbounded height inside the
            // enclosing lazy list.
            Box(
                modifier = Modifier.height(280.dp).padding(itemBoxPadding)
            ) {
                LazyVerticalGrid(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            start = 100.dp,
                            end = 100.dp
                        ),
                    content = remember<LazyGridScope.() -> Unit>(vmsDelegate, viewModel) {
                        {
                            // One grid cell per selectable region
                            val regionSelection = vmsDelegate.value.regionSelection
                            // The six regions from NW to SE: two columns give three rows of two
                            // cells.
                            item { tripKitScreenNwItem(regionSelection, viewModel, shape, vmsDelegate) }
                            item { tripKitScreenNeItem(regionSelection, viewModel, shape, vmsDelegate) }
                            item { tripKitScreenMwItem(regionSelection, viewModel, shape, vmsDelegate) }
                            item { tripKitScreenMeItem(regionSelection, viewModel, shape, vmsDelegate) }
                            // The SW and SE helpers differ from the four above: each returns a
                            // function, which is then invoked on the current grid item scope
                            // through this.
                            item { TripKitSwRegionItem(regionSelection, viewModel, shape, vmsDelegate)(this) }
                            item { TripKitSeRegionItem(regionSelection, viewModel, shape, vmsDelegate)(this) }
                        }
                    }
                )
            }

            // The state is read once per recomposition. The button is enabled only when at least
            // one region is selected and the view model is not busy, so a busy state disables it.
            val vms = vmsDelegate.value
            Button(
                enabled = vms.regionSelection.isNotEmpty && vms.isNotBusy,
                modifier = Modifier.fillMaxWidth().padding(buttonPadding),
                onClick = {
                    coroutineScope.launch {
                        // The export runs in the caller's scope, so cancelling that scope cancels
                        // the export. The fourth lambda stores whatever reporter it receives, cast
                        // to ProgressReporter?. The fifth reads that reporter back, cast to
                        // TripKitExportProgressHandler?. A stored object that is neither null nor
                        // a TripKitExportProgressHandler makes the fifth lambda throw
                        // ClassCastException.
                        runTripKitExport(
                            aipModel,
                            viewModel,
                            vmsDelegate,
                            { activityProgressDelegate.value = it },
                            { activityMessageDelegate.value = it },
                            { showActivityProgressDelegate.value = it },
                            { progressReporter.element = it as ProgressReporter? },
                            { progressReporter.element as TripKitExportProgressHandler? }
                        )
                    }
                }
            ) {
                // The label matches the Export word shown in bold in the description above.
                Text(text = "Export")
            }
        }
    }
}
