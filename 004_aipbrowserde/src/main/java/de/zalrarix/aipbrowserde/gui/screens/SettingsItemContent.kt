/*
 * Renders three settings entries for a lazy list, each as a white box with a rounded border: a
 * headline language choice, a developer-mode toggle and a reset of the AIP core model. The first
 * two read their displayed value from a State of AIPModelState and write changes only through
 * AIPModel setters, so they recompose when that State changes. The reset entry shares several
 * MutableState holders and a Ref with its host. A click clears the old progress, sets an HTML
 * message, shows the progress display and stores a new reporter in the Ref before starting the
 * reset. Progress from the reset then flows back into activityProgress.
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
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.core.progress.ProgressReporter
import kotlin.jvm.internal.Ref

/**
 * Settings list item for selecting the language of the AIP headlines.
 */
class LanguageItem(private val shape: RoundedCornerShape,
                          private val itemBoxPadding: PaddingValues,
                          private val aip: State<AIPModelState>,
                          private val descTextStyle: TextStyle,
                          private val buttonPadding: Dp,
                          private val aipModel: AIPModel) {

    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape),
            contentAlignment = Alignment.TopStart
        ) {
            // The order of these labels is tied to the index mapping below and to the callback:
            // position 0 means German and position 1 English, so adding a language means changing
            // all three places together.
            val options = listOf("Deutsch", "English")
            // Any language value other than DE marks the second option, English, as selected.
            val selectedOptionIndex = if (aip.value.language == AIPLang.DE) 0 else 1
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(itemBoxPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Select the language of the AIP chapter and page headlines.",
                    modifier = Modifier.fillMaxWidth(),
                    style = descTextStyle
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Index 0 selects German, any other index English
                    val callback = remember(aipModel) { { i: Int ->
                        aipModel.setLanguage(if (i == 0) AIPLang.DE else AIPLang.EN)
                    } }
                    // The callback is remembered per aipModel, so Selection gets the same lambda
                    // instance on each recomposition and a new one only when the model changes.
                    Selection(options, selectedOptionIndex, buttonPadding, callback)
                }
            }
        }
    }
}

/** Settings list entry that toggles the developer (expert) mode. */
@Composable
fun LazyItemScope.DeveloperModeItem(
    aipModel: AIPModel,
    aip: State<AIPModelState>,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    shape: RoundedCornerShape
) {
    // Uses the same bordered white box, padding and centred button row as the language entry.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White)
            .border(1.dp, primaryColor, shape = shape),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(itemBoxPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Show/hide expert functions. Normally you should never need them.",
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The RadioButton acts as a toggle. Its click handler reads aip.value when the
                // click happens, not when the item was composed, and sends the inverse to the
                // model. For example, a click while developerMode is false calls
                // setDeveloperMode(true).
                RadioButton(selected = aip.value.developerMode,
                    onClick = {
                        aipModel.setDeveloperMode(aip.value.developerMode.not())
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
            }
        }
    }
}

/**
 * Implements the composable function type taking a LazyItemScope, so an instance can be passed
 * wherever a lazy list item content lambda is expected. It holds the shared UI state that the
 * reset run reports into.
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
    /**
     * The LazyItemScope argument is not used; it is there only to match the function type.
     */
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
                // The SelectionContainer lets the user select and copy the text that
                // collectMetadataText renders.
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

    /**
     * The order matters. Progress is cleared first so an earlier run's progress is not shown with
     * the new message. The reporter is stored in the Ref before the reset starts, so the host can
     * reach it while the run is going.
     */
    private fun onResetClick() {
        activityProgress.value = null
        // The raw string keeps its leading indentation and line breaks as written, and the markup
        // tags are part of the message text.
        activityMessage.value = """
                                                    <h2>Page metadata import</h2><br>
                                                    <br>
                                                    The metadata of all pages is now collected from the AIP server.
                                                    This may take a while but with a good internet connection that should
                                                    finish in a few minutes. Please be patient.<br>
                                                    <br>
                                                    """
        showActivityProgress.value = true
        // Each click replaces whatever reporter the Ref held before. The lambda sends every
        // progress update to onProgress.
        progressReporter.element = TripKitExportProgressHandlerImpl(
            "Reset AIP Core Model",
            aipModel,
            { onProgress(it) }
        )
        // The cast with as throws a ClassCastException at click time unless the stored reporter is
        // also a CountingProgress.
        aipModel.resetAIPCoreModelFromOrigin(progressReporter.element as CountingProgress)
    }

    /**
     * Called for each progress update from the reporter; a null value clears the shown progress.
     */
    private fun onProgress(ap: ActivityProgress?) {
        activityProgress.value = ap
    }
}
