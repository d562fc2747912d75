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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel

// Settings list item: a bordered box with a description and a button that starts the activity.
// Members used here, declared elsewhere in this file:
// private fun descriptionText(descTextStyl: TextStyle)
// private fun runActivity(aipModel: AIPModel, activityProgress: MutableState<Float>, activityMessage: MutableState<String>, showActivityProgress: MutableState<Boolean>, progressReporter: MutableState<Any?>)
// private fun activityButtonLabel()
@Composable
private fun LazyItemScope.settingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyl: TextStyle,
    aipModel: AIPModel,
    buttonPadding: Dp,
    activityProgress: MutableState<Float>,
    activityMessage: MutableState<String>,
    showActivityProgress: MutableState<Boolean>,
    progressReporter: MutableState<Any?>
) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding sits inside the bordered Box, so the border hugs the outer edge and the content
        // is inset by itemBoxPadding.
        Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            // Lets the user select and copy the description text. The button row stays outside so
            // it keeps normal click handling.
            SelectionContainer {
                descriptionText(descTextStyl)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Keyed only on aipModel, so the same click lambda survives recompositions. It
                // keeps the state holders from the composition that built it, so they must stay
                // the same instances while aipModel is unchanged.
                val onClickButton: () -> Unit = remember(aipModel) {
                    {
                        runActivity(
                            aipModel,
                            activityProgress,
                            activityMessage,
                            showActivityProgress,
                            progressReporter
                        )
                    }
                }

                // buttonPadding is applied outside the button, adding space around it without
                // growing its clickable area.
                Button(
                    modifier = Modifier.padding(buttonPadding),
                    onClick = onClickButton
                ) {
                    activityButtonLabel()
                }
            }
        }
    }
}
