/*
 * Renders one item of a lazy list: a bordered white box with a description and a button that
 * exports a trip-kit through the AIP model. The button opens a file picker for a single JSON
 * configuration file. The picker's result callback launches the export in the caller's coroutine
 * scope. The caller owns all shared state: the activity overlay flags, the message, the progress
 * value and the progress-reporter holder. This code writes into that state so the surrounding
 * screen can show the export's progress, and the button stays disabled while the view-model state
 * reports busy.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

import com.mohamedrejeb.calf.core.LocalPlatformContext
import com.mohamedrejeb.calf.io.getName
import com.mohamedrejeb.calf.io.readByteArray
import com.mohamedrejeb.calf.picker.FilePickerFileType
import com.mohamedrejeb.calf.picker.FilePickerSelectionMode
import com.mohamedrejeb.calf.picker.rememberFilePickerLauncher

import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState
import de.zalrarix.core.progress.ProgressReporter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extension on LazyItemScope so it can be called only from inside a lazy list item; styling values
 * come in as parameters, while the border colour comes from the theme's primaryColor.
 */
@Composable
fun LazyItemScope.TripKitScreenItemContent(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    coroutineScope: CoroutineScope,
    progressReporter: Ref.ObjectRef<ProgressReporter?>,
    aipModel: AIPModel,
    activityProgress: MutableState<ActivityProgress?>,
    activityMessage: MutableState<String>,
    showActivityProgress: MutableState<Boolean>,
    vms: State<TripKitViewModelState>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(itemBoxPadding)
        ) {
            // remember keeps the parsed description across recompositions, so parseTaggedText runs
            // only when this item first enters the composition.
            val string = remember {
                "\n                                        Select a trip-kit configuration file and export the corresponding trip-kit to the export directory of the application.\n                                        ".parseTaggedText()
            }
            Text(
                string,
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Shows the activity overlay and runs the export, forwarding progress updates to the UI state.
                suspend fun exportTripKit(tripKitConfigFile: String, tripKitConfig: ByteArray) {
                    // Clearing the progress value before the overlay is shown keeps a value from
                    // an earlier export from appearing at the start of this one.
                    activityProgress.value = null
                    activityMessage.value = "\n                                                <h2>Trip-Kit export</h2><br>\n                                                <br>\n                                                The selected trip kit data is now exported. This may take a while. Please be patient.<br>\n                                                <br>\n                                                "
                    showActivityProgress.value = true
                    // The handler is stored in the caller's shared ObjectRef before the export
                    // begins, so other code holding the same reference can reach the active
                    // reporter; its callback copies each ActivityProgress into the UI state.
                    progressReporter.element = TripKitExportProgressHandlerImpl(tripKitConfigFile, aipModel) { ap ->
                        activityProgress.value = ap
                    }
                    // The holder is typed as ProgressReporter?, so the stored handler is cast back
                    // to the TripKitExportProgressHandler type that exportTripKit takes.
                    aipModel.exportTripKit(tripKitConfig, progressReporter.element as TripKitExportProgressHandler)
                }

                // The platform context is read here during composition because the picker callback
                // later needs it for getName and readByteArray.
                val context = LocalPlatformContext.current
                // The picker only offers files of the application/json MIME type, one at a time;
                // an empty result returns early and starts no export.
                val pickerLauncher = rememberFilePickerLauncher(
                    type = FilePickerFileType.Custom(listOf("application/json")),
                    selectionMode = FilePickerSelectionMode.Single,
                    onResult = { files ->
                        val file = files.firstOrNull() ?: return@rememberFilePickerLauncher
                        coroutineScope.launch {
                            // The name falls back to "unknown.json" when getName returns null; the
                            // file's bytes are read inside the launched coroutine rather than in
                            // the picker callback itself.
                            exportTripKit(
                                tripKitConfigFile = file.getName(context) ?: "unknown.json",
                                tripKitConfig = file.readByteArray(context)
                            )
                        }
                    }
                )

                // Reading vms.value during composition makes the button recompose, and so
                // re-enable or disable, whenever isNotBusy changes.
                Button(
                    onClick = {
                        pickerLauncher.launch()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(buttonPadding),
                    enabled = vms.value.isNotBusy,
                ) {
                    Text("Select trip-kit configuration file and export...".parseTaggedText())
                }
            }
        }
    }
}
