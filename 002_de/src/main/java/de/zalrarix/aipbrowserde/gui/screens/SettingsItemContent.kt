/*
 * Draws one settings card in which the user switches georeferencing output options on or off. Each
 * option pairs a label with a RadioButton whose selected state is read from `aip` and whose click
 * writes the negated value to the matching field of `aipModel`. Each button toggles only its own
 * field, so several options can be on at once rather than forming one exclusive group. Styling,
 * padding and both state holders come from the surrounding `SettingsScreenScope`.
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
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.theme.primaryColor

/**
 * The function can only be called where a `SettingsScreenScope` is in context and inside a lazy
 * list item, because it is an extension on `LazyItemScope`.
 */
context (withReceiver: SettingsScreenScope)
@Composable
internal fun LazyItemScope.SettingsItemContent() {
    // Puts the scope's members (`shape`, `itemBoxPadding`, the text styles, button sizes, `aip`
    // and `aipModel`) in reach without qualification for the whole body.
    with(withReceiver) {
        // A full-width white card with a 1 dp border in `primaryColor`, drawn in the scope's
        // `shape`.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape) // Border
        ) {
            // The scope's padding keeps the description and the button rows clear of the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(itemBoxPadding)
            ) {
                // This fixed explanatory text heads the card above the option rows.
                val desc = "Select the output formats of the georeferencing information."
                Text(
                    text = desc,
                    modifier = Modifier.fillMaxWidth(),
                    style = descTextStyl
                )

                // First of three centred rows, which spread the six format options and the image
                // option across the card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "VFRNav", style = cntrlTextStyl)
                    // Works as a toggle: if `aip.geoRefVfrNav` is false, a click writes true to
                    // `aipModel.geoRefVfrNav`. The button's `selected` state reads `aip`, so the
                    // display changes only when `aip` reports the new value.
                    RadioButton(
                        selected = aip.geoRefVfrNav,
                        onClick = { aipModel.geoRefVfrNav = !aip.geoRefVfrNav },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    // The same gap separates every label-and-button pair in a row.
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "SimpleVFR", style = cntrlTextStyl)
                    RadioButton(
                        selected = aip.geoRefSimpleVfr,
                        onClick = { aipModel.geoRefSimpleVfr = !aip.geoRefSimpleVfr },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "ESRI WF", style = cntrlTextStyl)
                    RadioButton(
                        selected = aip.geoRefEsri,
                        onClick = { aipModel.geoRefEsri = !aip.geoRefEsri },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }

                // Second row, with the three remaining output formats, toggled in the same way as
                // the first row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Geo-TIFF", style = cntrlTextStyl)
                    RadioButton(
                        selected = aip.geoRefTiff,
                        onClick = { aipModel.geoRefTiff = !aip.geoRefTiff },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "Geo-PDF", style = cntrlTextStyl)
                    RadioButton(
                        selected = aip.geoRefPdf,
                        onClick = { aipModel.geoRefPdf = !aip.geoRefPdf },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "mpCoPilot", style = cntrlTextStyl)
                    RadioButton(
                        selected = aip.geoRefMpCoPilot,
                        onClick = { aipModel.geoRefMpCoPilot = !aip.geoRefMpCoPilot },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }

                // The last row holds only the image pre-transform option, which follows the same
                // toggle rule as the formats above.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Pre-transform images", style = cntrlTextStyl)
                    RadioButton(
                        selected = aip.geoRefPreTransformImages,
                        onClick = { aipModel.geoRefPreTransformImages = !aip.geoRefPreTransformImages },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }
            }
        }
    }
}
