/*
 * Renders the settings item for choosing the primary input device, touch or pointer. It draws a
 * bordered white box holding a description text and a row with a two-option Selection. The
 * selected index comes from masterModelState.primaryDevice, and picking an option writes back to
 * masterModel.primaryDevice.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryColor

/**
 * This is an extension on SettingsScreenScope, so it reads shape, itemBoxPadding, descTextStyl,
 * buttonPadding and both models without taking parameters.
 */
@Composable
internal fun SettingsScreenScope.SettingsScreenItemContent() {
    Box(modifier = Modifier
        .fillMaxWidth()
        .background(Color.White)
        .border(width = 1.dp, color = primaryColor, shape = shape)
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(itemBoxPadding)
        ) {
            // remember keeps the parsed text across recompositions, so parseTaggedText runs only
            // when this call first enters the composition.
            val primaryDeviceText = remember { "\n                                            Select the kind of input device that you primarily want to use with the application.\n                                            This will result in some GUI optimization for the chosen device type.\n                                            ".parseTaggedText() }

            Text(modifier = Modifier.fillMaxWidth(), text = primaryDeviceText, style = descTextStyl)

            // apply makes the list the receiver, so this@apply passes both labels to Selection;
            // their order must match the index mapping used below.
            listOf("Touch", "Pointer").apply {
                // Any device other than TOUCH shows as index 1. Choosing index 0 sets TOUCH and
                // any other index sets POINTER; for example, tapping "Pointer" (index 1) writes
                // POINTER. The callback is remembered per scope instance.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top) {
                    // Option index 0 is touch, 1 is pointer.
                    Selection(this@apply,
                        if (masterModelState.primaryDevice == PrimaryDevice.TOUCH) 0 else 1,
                        buttonPadding,
                        select = remember(this@SettingsScreenItemContent) { { index ->
                            masterModel.primaryDevice = if (index == 0) PrimaryDevice.TOUCH else PrimaryDevice.POINTER
                        } })
                }
            }
        }
    }
}
