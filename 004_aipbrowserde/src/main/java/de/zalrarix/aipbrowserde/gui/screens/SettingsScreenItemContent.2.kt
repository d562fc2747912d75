/*
 * Renders one settings card: a white, bordered box holding selectable description text and a
 * centered button that starts an AIP server model export. A click first resets the shared progress
 * state, sets the HTML message and raises the progress flag. It then installs a
 * TripKitExportProgressHandlerImpl whose updates are written into activityProgress. Finally it
 * starts a background thread that runs the export and reports a TERMINAL or ERROR event through
 * that same reporter. The caller owns the three MutableState holders and the reporter reference,
 * so its progress display reacts to each change.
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.exportAIPServerModel
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.progress.ProgressReporter
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.time.Clock

/**
 * The constructor only stores references. The ObjectRef and the MutableState holders are shared
 * with the caller rather than copied, which is how the export thread and the progress display see
 * the same reporter and values.
 */
internal class SettingsScreenItemContent(
    private val shape: RoundedCornerShape,
    private val itemBoxPadding: PaddingValues,
    private val descTextStyle: TextStyle,
    private val buttonPadding: Dp,
    private val progressReporter: Ref.ObjectRef<ProgressReporter?>,
    private val aipModel: AIPModel,
    private val activityProgress: MutableState<ActivityProgress?>,
    private val activityMessage: MutableState<String?>,
    private val showActivityProgress: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box (modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape))
        {
            Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // Wrapping the description lets the user select and copy its text.
                SelectionContainer
                {
                    SettingsScreenDescription(descTextStyle)
                }
                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top

                ) {
                    // The order inside the click matters. activityProgress is cleared so a value
                    // from an earlier run is not shown. The message is set before the flag is
                    // raised. The reporter is assigned before the thread starts, so the thread's
                    // non-null assertions find it set.
                    Button(onClick = {
                        activityProgress.value = null
                        activityMessage.value =
                            """
                                                    <h2>AIP Server Model Export</h2><br>
                                                    <br>
                                                    The AIP server model is now exported.<br>
                                                    <br>
                                                    """
                        showActivityProgress.value = true
                        progressReporter.element = TripKitExportProgressHandlerImpl(
                            "Export AIP Server Model",
                            aipModel,
                            onProgressUpdate = { ap -> activityProgress.value = ap })

                        thread {
                        try {
                            // Runs on a background thread; the reporter is already installed, so
                            // progress it reports reaches activityProgress.
                            exportAIPServerModel()

                            // Success is reported only after the export returns without throwing,
                            // tagged TERMINAL with the current time.
                            progressReporter.element!!.setProgress<Nothing>(
                                ProgressEventType.TERMINAL,
                                "The AIP server model was successfully exported.",
                                Clock.System.now()
                            )
                        } catch (e: Exception) {
                            // Any Exception from the export ends up here instead. Kotlin string
                            // concatenation turns a null message into the text "null", so an
                            // exception without a message yields "Exporting the AIP server model
                            // failed. null".
                            progressReporter.element!!.setProgress<Nothing>(
                                ProgressEventType.ERROR,
                                "Exporting the AIP server model failed. " + e.message,
                                Clock.System.now()
                            )
                        }
                        }
                    },
                        modifier = Modifier.padding(buttonPadding)
                    ) {
                        // The button label comes from a shared composable, not an inline text.
                        settingsScreenButtonLabel()
                    }
                }
            }
        }
    }
}
