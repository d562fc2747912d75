/*
 * Renders one settings entry whose button asks for confirmation before wiping the library. The
 * caller owns the four MutableState values for progress, message, visibility and reporter. When
 * the confirmed action runs, it resets the first three, installs a fresh ProgressReporter and then
 * calls aipModel.removeAll().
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel

// One item of the settings list, drawn as a bordered box with a description
// and a button that removes all content from the library.
@Composable
private fun removeAllContentItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyl: TextStyle,
    aipModel: AIPModel,
    buttonPadding: Dp,
    activityProgress: MutableState<CombinedActivityProgress>,
    activityMessage: MutableState<String>,
    showActivityProgress: MutableState<Boolean>,
    progressReporter: MutableState<ProgressReporter?>
) {
    // The border follows the given rounded shape, while the white background fills the whole
    // rectangular box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    )
    {
        Column(
            modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)
        ) {
            // SelectionContainer lets the user select and copy the warning text.
            SelectionContainer {
                Text(
                    text = "Remove all sections and documents from the library. " +
                            "It can NOT be brought back.",
                    style = descTextStyl
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Keyed on aipModel, so recomposition reuses this same handler until the model
                // instance changes; the state objects it captures are the ones passed in when it
                // was built.
                val onRemoveAll: () -> Unit =
                    remember(aipModel) {
                        {
                            // The strings are the dialog's texts and button labels; the trailing
                            // lambda holds the wipe itself.
                            showConfirmationDialog(
                                "Force remove all sections and documents. " +
                                        "This includes all downloaded (linked) resources. IRREVERSIBLE !!!",
                                "Do not forget to download the current AIP dump. " +
                                        "You can also create a backup of your section/document index.",
                                "Cancel",
                                "REMOVE CONTENT"
                            ) {
                                // Progress, message and visibility are reset before the reporter
                                // is built, so values from an earlier run do not carry into this
                                // one.
                                activityProgress.value = CombinedActivityProgress()
                                activityMessage.value = ""
                                showActivityProgress.value = true
                                progressReporter.value = ProgressReporter(
                                    activityProgress,
                                    activityMessage,
                                    showActivityProgress
                                ) {
                                    // The lambda given to ProgressReporter logs the cancel, drops
                                    // the reporter and asks the current library to cancel; when
                                    // myLibrary is null, the safe call skips that step.
                                    err("! canceled !")
                                    progressReporter.value = null
                                    aipModel.myLibrary.value?.cancel(null)
                                }
                                // This runs only after progressReporter has been assigned, so the
                                // cancel path is already in place when removal starts.
                                aipModel.removeAll()
                            }
                        }
                    }
                // Clicking only calls showConfirmationDialog; removeAll sits inside the lambda
                // handed to it.
                Button(
                    onClick = onRemoveAll,
                    modifier = Modifier.padding(buttonPadding),
                    content = {
                        Text("Remove all content")
                    }
                )
            }
        }
    }
}
