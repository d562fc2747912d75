/*
 * Builds the settings screen: SettingsScreen creates one SettingsScreenState and passes it to the
 * builders for both column contents and the popup, then lays out two fixed-width lazy columns
 * inside a ScreenFrame. The popup overlay is composed only while the state's showPopupOverlay flag
 * is set. Selection and Section are building blocks for the column contents, and
 * updateActivityProgress swaps the state's progress value.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor

/**
 * Implements the settings screen using two vertical columns for arranging different topics.
 *
 * The entire screen content including the popup overlay is embedded into a [ScreenFrame].
 *
 * @param onNavSelection Handler to open other screens
 */
@Composable
fun SettingsScreen(onNavSelection: (ScreenSelector) -> Unit) {
    // Both column builders and the popup builder receive this same object, so they read the same
    // values.
    val state = SettingsScreenState()

    // Draw the screen using the frame
    ScreenFrame(Screen.SETTINGS_SCREEN, onNavSelection, null) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {

            // Two columns containing the settings sections
            Row {
                // The two 0.5f spacers share the leftover width equally, centring the columns and
                // their 20 dp gap; for example, a 1000 dp row with columnWidth 400 dp leaves 180
                // dp, so 90 dp goes on each side.
                Spacer(modifier = Modifier.weight(0.5f))
                LazyColumn(
                    modifier = Modifier.width(state.columnWidth).fillMaxHeight(),
                    contentPadding = PaddingValues(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                    content = firstLazyContent(state)
                )
                Spacer(modifier = Modifier.width(20.dp))
                LazyColumn(
                    modifier = Modifier.width(state.columnWidth).fillMaxHeight(),
                    contentPadding = PaddingValues(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                    content = secondLazyContent(state)
                )
                Spacer(modifier = Modifier.weight(0.5f))
            }
        }
        // Overlay size comes from overlaySize, and popupContent builds its content from the same
        // state.
        if (state.showPopupOverlay)
            PopupOverlay(state.overlaySize, popupContent(state))
    }
}

/**
 * Emits one row per option, labelled with toString(), so a null option shows as "null"; only the
 * row whose index equals selectedOption is checked, and an out-of-range value such as -1 checks
 * none; clicks report the index, not the option value.
 */
@Composable
private fun Selection(
    options: List<Any?>,
    selectedOption: Int,
    buttonPadding: Dp,
    onOptionSelected: (index: Int) -> Unit
) = options.forEachIndexed { i, _ ->
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = options[i].toString(),
            color = primaryDarkColor,
            fontSize = 14.sp,
        )
        RadioButton(
            selected = (i == selectedOption),
            modifier = Modifier.padding(buttonPadding),
            onClick = { onOptionSelected(i) }
        )
    }
}

/**
 * Centred bold heading across the full column width; its 10 dp vertical padding is added to the
 * LazyColumn's 10 dp item spacing.
 */
@Composable
fun Section(title: String) =
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        Text(
            text = title,
            modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),  // spaceBy is used in LazyColumn
            fontSize = 16.sp,
            color = MaterialTheme.colors.primary,
            fontWeight = FontWeight.Bold
        )
    }

/**
 * Replaces the whole progress value rather than changing fields of the old one; message may be
 * null.
 */
private fun updateActivityProgress(state: SettingsScreenState, counter: Int, message: String?) {
    state.activityProgress = ActivityProgress(counter, message)
}
