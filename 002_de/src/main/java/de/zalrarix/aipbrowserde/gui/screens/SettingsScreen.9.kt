/*
 * Renders one settings entry in a lazy list: a white, bordered box with a description line and a
 * radio button that toggles developer mode. The button never keeps its own checked state; it shows
 * the developerMode value of the observed AIPModelState and, on click, writes the opposite of that
 * value to the AIPModel.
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
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState

// Settings item: a bordered box holding the expert-functions toggle with its description text.
@Composable
fun LazyItemScope.SettingsScreenItem(shape: RoundedCornerShape, itemBoxPadding: PaddingValues,
                                     descTextStyle: TextStyle, aipModel: AIPModel, aipDelegate: State<AIPModelState>,
                                     buttonPadding: Dp) {
    // The background is drawn without the shape, so the white fill keeps square corners while the
    // border is drawn with the given rounded shape.
    Box(Modifier
        .fillMaxWidth()
        .background(Color.White)
        .border(width = 1.dp, color = primaryColor, shape = shape), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxWidth().padding(itemBoxPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Show/hide expert functions. Normally you should never need them.",
                style = descTextStyle,
                modifier = Modifier.fillMaxWidth()
            )
            // The row holds only the radio button and centers it horizontally under the full-width
            // description text.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                RadioButton(
                    selected = aipDelegate.value.developerMode,
                    onClick = remember(aipModel, aipDelegate) {
                        fun() {
                            // The value is read at click time, not when the lambda was created, so
                            // the toggle always flips the latest state, for example false becomes
                            // true.
                            aipModel.developerMode = !aipDelegate.value.developerMode
                        }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
            }
        }
    }
}
