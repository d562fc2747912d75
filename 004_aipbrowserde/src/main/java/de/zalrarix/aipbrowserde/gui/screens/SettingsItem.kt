/*
 * Renders one bordered card in a lazy settings list where the user picks the primary input device.
 * The current choice is read from the observed app state and turned into an index into a two-entry
 * option list. A selection writes the matching device back to the app model, so the option order
 * and both index mappings must stay aligned.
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.AppModelState
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryColor

@Composable
private fun LazyItemScope.SettingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    appModelState: State<AppModelState>,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    appModel: AppModel,
) {
    // The white fill is drawn with the default rectangular shape; only the border follows the
    // given rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, color = primaryColor, shape = shape)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)
        ) {
            // Calling remember with no keys parses the description only on first composition and
            // keeps the result across recompositions.
            val desc = remember {
                """
                                        Select the kind of input device that you primarily want to use with the application.
                                        This will result in some GUI optimization for the chosen device type.
                                        """.parseTaggedText()
            }
            Text(
                text = desc,
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )
            val options = listOf("Touch", "Pointer")
            // Reading appModelState.value here makes this item recompose when the state changes.
            // TOUCH maps to 0 and every other device maps to 1, matching the positions of Touch
            // and Pointer in options.
            val index = if (appModelState.value.primaryDevice == PrimaryDevice.TOUCH) 0 else 1
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Keyed on appModel, so the same lambda is reused until the model instance
                // changes. Index 0 sets TOUCH and any other index sets POINTER, so 1 gives
                // POINTER.
                val onSelect = remember(appModel) {
                    { i: Int ->
                        appModel.primaryDevice = if (i == 0) PrimaryDevice.TOUCH else PrimaryDevice.POINTER
                    }
                }
                Selection(
                    options = options,
                    index = index,
                    buttonPadding = buttonPadding,
                    onSelect = onSelect
                )
            }
        }
    }
}
