/*
 * Renders one settings list item: a bordered white box with the export details and a centered
 * button that runs the AIP server model export. All state lives in the shared SettingsScreenState,
 * which both supplies layout values and receives the progress updates. A click resets the
 * progress, sets a heading message and shows the progress view. It then installs a progress
 * reporter and runs the export. Only after that does it report a terminal or error event through
 * the same reporter, so the reporter must exist before either report.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.exportAIPServerModel
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.core.progress.ProgressEventType

import kotlinx.datetime.Clock

/**
 * Holds no state of its own; every value it reads or writes goes through the SettingsScreenState
 * passed in.
 */
class SettingsScreenItemContent(val state: SettingsScreenState): LazyItemContent {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The border takes its outline from state.shape, so changing that shape also changes the
        // border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(width = 1.dp, color = primaryColor, state.shape),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(state.itemBoxPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Lets the user select and copy the export information text.
                SelectionContainer {
                    SettingsExportInfo(state)
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        modifier = Modifier.padding(state.buttonPadding),
                        onClick = remember(state) {{
                            // Clears progress left over from an earlier run, so stale values are
                            // not shown before the new reporter sends its first update.
                            state.activityProgress = null
                            state.activityMessage = """
                                                        <h2>AIP Server Model Export</h2><br>
                                                        <br>
                                                        The AIP server model is now exported.<br>
                                                        <br>
                                                        """
                            state.showActivityProgress = true
                            // Each ActivityProgress the handler produces is written into
                            // state.activityProgress through this callback.
                            state.progressReporter = TripKitExportProgressHandlerImpl(
                                "Export AIP Server Model",
                                state.aipModel,
                            ) { ap: ActivityProgress ->
                                state.activityProgress = ap
                            }
                            try {
                                // Runs directly inside the click callback, so the handler does not
                                // return until the export finishes or throws.
                                exportAIPServerModel()
                                // The non-null assertion relies on progressReporter having been
                                // assigned a few lines above, in this same click.
                                state.progressReporter!!.setProgress(
                                    ProgressEventType.TERMINAL,
                                    "The AIP server model was successfully exported.",
                                    Clock.System.now()
                                )
                            } catch (e: java.lang.Exception) {
                                // If the exception has no message, string concatenation appends
                                // the text "null", giving "...failed. null".
                                state.progressReporter!!.setProgress(
                                    ProgressEventType.ERROR,
                                    "Exporting the AIP server model failed. " + e.message,
                                    Clock.System.now()
                                )
                            }
                        }},
                        content = exportButtonLabel
                    )
                }
            }
        }
    }
}
