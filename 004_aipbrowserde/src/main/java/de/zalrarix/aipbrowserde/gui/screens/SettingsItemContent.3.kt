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
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.core.progress.ProgressReporter
import kotlin.jvm.internal.Ref

/**
 * All state is passed in as MutableState, so writes here recompose the screen that owns it.
 */
internal class ResetCoreModelItem(
    private val shape: RoundedCornerShape,
    private val itemBoxPadding: PaddingValues,
    private val descTextStyle: TextStyle,
    private val buttonPadding: Dp,
    private val progressReporter: Ref.ObjectRef<ProgressReporter>,
    private val aipModel: AIPModel,
    private val activityProgress: MutableState<ActivityProgress?>,
    private val activityMessage: MutableState<String>,
    private val showActivityProgress: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape)
        ) {

            Column(
                modifier = Modifier.fillMaxWidth().padding(itemBoxPadding),
            ) {
                // Lets the description text be selected and copied.
                SelectionContainer() {
                    collectMetadataText(descTextStyle)
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {

                    Button(
                        onClick = { onResetClick() },
                        modifier = Modifier.padding(buttonPadding),
                    ) {
                        SettingsButtonLabel()
                    }
                }
            }
        }
    }

    private fun onResetClick() {
        // Clearing the previous progress first keeps stale values from showing when the panel
        // opens.
        activityProgress.value = null
        // The raw string keeps its newlines and leading spaces; the markup relies on the explicit
        // br tags for line breaks.
        activityMessage.value = """
                                                    <h2>Page metadata import</h2><br>
                                                    <br>
                                                    The metadata of all pages is now collected from the AIP server.
                                                    This may take a while but with a good internet connection that should
                                                    finish in a few minutes. Please be patient.<br>
                                                    <br>
                                                    """
        // Set after the message so the panel opens with the new text already in place.
        showActivityProgress.value = true
        // The handler goes into the shared ref before the reset starts, so any other holder of
        // that ref can reach the running reporter.
        progressReporter.element = TripKitExportProgressHandlerImpl(
            "Reset AIP Core Model",
            aipModel,
            { onProgress(it) }
        )
        // The `as` cast throws ClassCastException unless the handler just stored is also a
        // CountingProgress; the model receives the same object the shared ref now holds.
        aipModel.resetAIPCoreModelFromOrigin(progressReporter.element as CountingProgress)
    }

    /**
     * Writing the shared state recomposes every reader of activityProgress.
     */
    private fun onProgress(ap: ActivityProgress?) {
        activityProgress.value = ap
    }
}
