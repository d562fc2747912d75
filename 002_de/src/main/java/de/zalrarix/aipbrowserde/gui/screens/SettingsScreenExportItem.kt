/*
 * Renders a settings card that lets the user export a list of AIP pages changed since a chosen
 * date. Two radio groups write into remembered Compose state: the page type selector and a
 * look-back of one to three cycles. A keyed remember turns the cycle count into a UTC calendar
 * date. The Start export button reads both values at click time and passes them to the shared AIP
 * model from the screen context.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Keeps no state of its own apart from the context, which supplies the styles, paddings, shape and
 * the aipModel that receives the export request.
 */
class SettingsScreenExportItem(private val context: SettingsScreenContext) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Starts at AllPages each time this item enters composition, because remember does not
        // survive leaving composition.
        var pageTypeSelector by remember { mutableStateOf(PageTypeSelector.AllPages) }
        // Only the radio buttons below write this value, so it holds only 1, 2 or 3, and it starts
        // at 1.
        var modifiedSinceCycles by remember { mutableStateOf(1) }
        // Each cycle counts as 28 days back from now (UTC).
        val modifiedSince by remember(modifiedSinceCycles) {
            // Because the remember is keyed on modifiedSinceCycles, the date is computed again
            // only when the cycle count changes; otherwise it stays fixed from the first
            // composition. Example: with 2 cycles, 56 days are subtracted from the current instant
            // and only the UTC date is kept, with the time of day dropped.
            mutableStateOf(
                Clock.System.now().minus((modifiedSinceCycles * 28).toDuration(DurationUnit.DAYS))
                    .toLocalDateTime(TimeZone.UTC).date
            )
        }
        // A white, full-width frame whose border uses primaryColor and the shared context.shape,
        // so it matches the other settings items.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, context.shape),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(context.itemBoxPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Export a list of AIP pages which have been modified since a specified date.",
                    modifier = Modifier.fillMaxWidth(),
                    style = context.descTextStyl
                )
                // Each button is selected by comparing against the single pageTypeSelector state,
                // so picking one clears the others without extra bookkeeping.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("All pages", style = context.cntrlTextStyl)
                    RadioButton(
                        selected = pageTypeSelector == PageTypeSelector.AllPages,
                        onClick = { pageTypeSelector = PageTypeSelector.AllPages },
                        modifier = Modifier.padding(context.buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(context.buttonSpacer))
                    Text("Aerodrome pages", style = context.cntrlTextStyl)
                    RadioButton(
                        selected = pageTypeSelector == PageTypeSelector.AerodromePages,
                        onClick = { pageTypeSelector = PageTypeSelector.AerodromePages },
                        modifier = Modifier.padding(context.buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(context.buttonSpacer))
                    Text("Chart pages", style = context.cntrlTextStyl)
                    RadioButton(
                        selected = pageTypeSelector == PageTypeSelector.ChartPages,
                        onClick = { pageTypeSelector = PageTypeSelector.ChartPages },
                        modifier = Modifier.padding(context.buttonPadding)
                    )
                }
                // Each label equals its cycle count times 28 (1 gives 28, 2 gives 56, 3 gives 84),
                // so the labels stay in step with the date calculation above.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("28 days", style = context.cntrlTextStyl)
                    RadioButton(
                        selected = modifiedSinceCycles == 1,
                        onClick = { modifiedSinceCycles = 1 },
                        modifier = Modifier.padding(context.buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(context.buttonSpacer))
                    Text("56 days", style = context.cntrlTextStyl)
                    RadioButton(
                        selected = modifiedSinceCycles == 2,
                        onClick = { modifiedSinceCycles = 2 },
                        modifier = Modifier.padding(context.buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(context.buttonSpacer))
                    Text("84 days", style = context.cntrlTextStyl)
                    RadioButton(
                        selected = modifiedSinceCycles == 3,
                        onClick = { modifiedSinceCycles = 3 },
                        modifier = Modifier.padding(context.buttonPadding)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The lambda reads modifiedSince and pageTypeSelector when the button is
                    // pressed, so it sends the current selection. It prints the date to standard
                    // output before passing the date and selector to exportPagesModifiedSince.
                    Button(
                        onClick = {
                            println("modifiedSince = $modifiedSince")
                            context.aipModel.exportPagesModifiedSince(modifiedSince, pageTypeSelector)
                        },
                        modifier = Modifier.padding(context.buttonPadding)) { Text("Start export") }
                }
            }
        }
    }
}
