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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * One export panel in a lazy list. Its choices live in remember, so they reset to all pages and 28
 * days whenever the item leaves composition.
 */
@Composable
private fun LazyItemScope.ExportPagesItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    cntrlTextStyle: TextStyle,
    buttonPadding: Dp,
    buttonSpacer: Dp,
    aipModel: AIPModel
) {
    // The three radio handlers below are remembered without keys. That works only because this
    // state object survives recomposition, so each handler always writes to the current holder.
    val pageTypeSpecifierState = remember { mutableStateOf(PageTypeSelector.AllPages) }
    // Reading the value here, during composition, makes the radio selection recompose when it
    // changes.
    val pageTypeSpecifier = pageTypeSpecifierState.value

    // Only 1, 2 or 3 is ever stored. Each step is one 28-day cycle.
    val modifiedCyclesState = remember { mutableStateOf(1) }
    val modifiedCycles = modifiedCyclesState.value
    // Start date lies the chosen number of 28-day cycles before now (UTC)
    val modifiedSinceState = remember(modifiedCycles) {
        // With 2 cycles, 56 days are subtracted from the current instant before the UTC date is
        // taken. The result stays fixed until the cycle choice changes, not until the button is
        // clicked.
        mutableStateOf(
            (Clock.System.now() - (modifiedCyclesState.value * 28).toDuration(DurationUnit.DAYS))
                .toLocalDateTime(TimeZone.UTC).date
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    ) {
        Column(Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            Text(
                text = "Export a list of AIP pages which have been modified since a specified date.",
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("All pages", style = cntrlTextStyle)
                RadioButton(
                    selected = pageTypeSpecifier == PageTypeSelector.AllPages,
                    onClick = remember {
                        { pageTypeSpecifierState.value = PageTypeSelector.AllPages }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("Aerodrome pages", style = cntrlTextStyle)
                RadioButton(
                    selected = pageTypeSpecifier == PageTypeSelector.AerodromePages,
                    onClick = remember {
                        { pageTypeSpecifierState.value = PageTypeSelector.AerodromePages }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("Chart pages", style = cntrlTextStyle)
                RadioButton(
                    selected = pageTypeSpecifier == PageTypeSelector.ChartPages,
                    onClick = remember {
                        { pageTypeSpecifierState.value = PageTypeSelector.ChartPages }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("28 days", style = cntrlTextStyle)
                RadioButton(
                    selected = modifiedCycles == 1,
                    onClick = remember { { modifiedCyclesState.value = 1 } },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("56 days", style = cntrlTextStyle)
                RadioButton(
                    selected = modifiedCycles == 2,
                    onClick = remember { { modifiedCyclesState.value = 2 } },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("84 days", style = cntrlTextStyle)
                RadioButton(
                    selected = modifiedCycles == 3,
                    onClick = remember { { modifiedCyclesState.value = 3 } },
                    modifier = Modifier.padding(buttonPadding)
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                Button(
                    onClick = remember(aipModel, modifiedSinceState) {
                        {
                            // Both values are read when the click happens, not when the handler is
                            // created.
                            aipModel.exportPagesModifiedSince(
                                modifiedSinceState.value,
                                pageTypeSpecifierState.value
                            )
                        }
                    },
                    modifier = Modifier.padding(buttonPadding),
                    content = { Text("Export") })
            }
        }
    }
}
