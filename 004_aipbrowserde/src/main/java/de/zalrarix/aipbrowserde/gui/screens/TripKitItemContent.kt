/*
 * Renders one lazy-list item that lets the user pick which top-level AIP chapters go into a PDF
 * export and then starts that export. Chapter choices are read from the view model state and
 * written back through the view model. The progress overlay is driven by three mutable states
 * owned by the caller. On Export, the item clears old progress, shows the overlay and stores a new
 * progress handler in the shared reference. It then builds the exclusion set and file name and
 * hands all of these to the model; the handler's callback keeps feeding progress back into the
 * caller's state.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTopLevelChapter
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState
import de.zalrarix.core.progress.ProgressReporter

import kotlin.jvm.internal.Ref

/**
 * Implementing the composable function type lets an instance be passed directly where lazy item
 * content is expected; the LazyItemScope argument itself is not used.
 */
internal class TripKitItemContent(
    private val shape: RoundedCornerShape,
    private val itemBoxPadding: PaddingValues,
    private val descTextStyle: TextStyle,
    private val buttonPadding: Dp,
    private val cntrlTextStyle: TextStyle,
    private val viewModel: TripKitViewModel,
    private val vmsDelegate: State<TripKitViewModelState>,
    private val progressReporter: Ref.ObjectRef<ProgressReporter?>,
    private val aipModel: AIPModel,
    private val activityProgressDelegate: MutableState<ActivityProgress?>,
    private val activityMessageDelegate: MutableState<String>,
    private val showActivityProgressDelegate: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reading through the delegate means every access inside composition reads the state's current
     * value, so view model changes recompose this item.
     */
    private val vms by vmsDelegate
    /**
     * These delegated vars write into MutableStates supplied by the caller, which is how the click
     * handler and progress callback reach the outer overlay.
     */
    private var activityProgress by activityProgressDelegate
    private var activityMessage by activityMessageDelegate
    private var showActivityProgress by showActivityProgressDelegate

    @Composable
    override fun invoke(item: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(itemBoxPadding)
            ) {
                // The parsed text is cached with remember, so parseTaggedText runs only when the
                // item enters composition, not on every recomposition.
                val string = remember {
                    "\n                                        Export the AIP as a single PDF document to the application output directory.\n                                        Select the chapters to be included in the document and then hit <b>Export</b>.\n                                        ".parseTaggedText()
                }
                Text(
                    text = string,
                    modifier = Modifier.fillMaxWidth(),
                    style = descTextStyle
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Label and radio button for a chapter, shown only if the chapter can be included
                    @Composable
                    fun ChapterSelector(key: AIPTopLevelChapter) {
                        // Chapters missing from includableReferences get neither label nor button;
                        // this check is what makes the non-null assertion on the next line hold.
                        if (vms.includableReferences.containsKey(key)) {
                            val selected = vms.includableReferences[key]!!.included
                            Text(key.toString(), style = cntrlTextStyle)
                            // The click toggles the chapter by passing the negation of the value
                            // read during composition; the button only redraws once the view model
                            // publishes new state.
                            RadioButton(
                                selected = selected,
                                onClick = { viewModel.setChapterIncluded(key, !selected) },
                                modifier = Modifier.padding(buttonPadding)
                            )
                        }
                    }

                    // Selectors appear in the enum's declaration order, whatever order the map
                    // holds its entries in.
                    AIPTopLevelChapter.entries.forEach {
                        ChapterSelector(it)
                    }
                }

                // Export is disabled whenever the view model reports isNotBusy as false.
                val notBusy = vms.isNotBusy
                // Within the click, progress is cleared before the overlay is shown, so a previous
                // run's progress is not displayed. The handler is stored in progressReporter
                // before the export call, and the cast back to TripKitExportProgressHandler relies
                // on the implementation assigned just above. If every chapter is selected, the
                // excluded set is empty. The output name follows the pattern AIP-variant-date,
                // taken from the view model's variant and the model's current effective ISO date.
                Button(
                    onClick = {
                        activityProgress = null
                        activityMessage = "\n                                            <h2>AIP document export</h2><br>\n                                            <br>\n                                            The AIP PDF document with the selected chapters is now exported. This may take a while. Please be patient.<br>\n                                            <br>\n                                            "
                        showActivityProgress = true
                        @Suppress("AssignedValueIsNeverRead")
                        progressReporter.element = TripKitExportProgressHandlerImpl("", aipModel) {
                            // Each progress update from the handler is assigned to the caller's
                            // activityProgress state, which recomposes whatever displays it.
                            @Suppress("AssignedValueIsNeverRead")
                            activityProgress = it
                        }
                        // Chapters that are not selected are left out of the export
                        val excludedReferences =
                            vms.includableReferences.filter { (_, v) ->
                                !v.included
                            }.map { (_, v) ->
                                v.aipReference
                            }.toSet()
                        val s = "AIP-${vms.aipVariant}-${
                            aipModel.aipModelState.value.currentEffectiveIsoDate
                        }"
                        aipModel.exportAIPAsPDF(
                            s,
                            excludedReferences,
                            0,
                            progressReporter.element as TripKitExportProgressHandler
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(buttonPadding),
                    enabled = notBusy
                ) { Text("Export") }
            }
        }
    }
}
