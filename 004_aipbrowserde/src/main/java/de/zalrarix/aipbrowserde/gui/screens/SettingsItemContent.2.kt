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
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState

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
    // The border takes the given shape, while the white background fills the box bounds.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White)
            .border(1.dp, primaryColor, shape = shape),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // The item padding sits inside the bordered box, so the text keeps clear of the border.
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
            // Centers the single toggle under the full-width description.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // RadioButton cannot deselect itself, so each click negates the current
                // developerMode. The value is read from aip when clicked, not when composed, so it
                // flips the latest state. Reading aip.value for selected means this item
                // recomposes whenever that state changes.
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
