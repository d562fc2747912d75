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
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryColor

// Settings item that lets the user choose the primary input device (touch or pointer).
@Composable
private fun LazyItemScope.PrimaryDeviceSettingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    appModelState: State<AppModelState>,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    appModel: AppModel
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    ) {
        // Touch must stay at position 0 and Pointer at position 1 to match the index computed
        // below.
        val options = listOf("Touch", "Pointer")
        // Any value other than TOUCH selects index 1, so "Pointer" also stands for every non-touch
        // device; this mapping depends on the order of options above.
        val index = if (appModelState.value.primaryDevice == PrimaryDevice.TOUCH) 0 else 1
        Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            Text(
                remember {
                    // remember without keys parses the constant description once and reuses the
                    // result on recomposition.
                    parseTaggedText("\n                                        Select the kind of input device that you primarily want to use with the application.\n                                        This will result in some GUI optimization for the chosen device type.\n                                        ")
                },
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Keying remember on appModel keeps one callback instance across recompositions
                // and builds a new one only when appModel changes; the callback gets the chosen
                // option's index.
                Selection(options, index, buttonPadding, remember(appModel) { { i: Int -> selectPrimaryDevice(appModel, i) } })
            }
        }
    }
}
