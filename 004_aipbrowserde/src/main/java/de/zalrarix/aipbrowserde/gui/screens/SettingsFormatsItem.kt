/*
 * Renders one settings card in a lazy list where the user turns georeferencing output formats on
 * or off. The class is built once with styling values, an AIPModel and a State<AIPModelState>, and
 * is then called like a function from a LazyItemScope. Each control reads its flag from the
 * current state value and, when clicked, passes the inverted flag to the matching setter on the
 * model. The button's look changes only when the observed state value changes, because that value
 * is re-read on recomposition. The seven toggles sit in three centered rows.
 */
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

/**
 * The shape is used only for the card border, itemBoxPadding pads the content inside the card,
 * buttonPadding surrounds each radio button, and buttonSpacer sets the gap between one
 * label/button pair and the next.
 */
class SettingsFormatsItem(
    private val shape: RoundedCornerShape,
    private val itemBoxPadding: PaddingValues,
    private val descTextStyle: TextStyle,
    private val cntrlTextStyle: TextStyle,
    private val aipModel: AIPModel,
    private val aipState: State<AIPModelState>,
    private val buttonPadding: Dp,
    private val buttonSpacer: Dp
) {

    /**
     * As an operator, an instance can be called directly, for example settingsFormatsItem(this)
     * inside an item block, so the whole card acts as one composable.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Paints a white full-width background with a 1 dp primaryColor border that follows the
        // given shape.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape)
        ) {
            // Applies the item padding once here, so the text and all rows share the same inset
            // from the border.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(itemBoxPadding)
            ) {
                // A full-width description line placed above the toggle rows.
                Text(
                    text = "Select the output formats of the georeferencing information.",
                    modifier = Modifier.fillMaxWidth(),
                    style = descTextStyle
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "VFRNav", style = cntrlTextStyle)
                    // Each RadioButton works as an independent on/off switch rather than as part
                    // of a group, so several formats can be selected at the same time. Clicking a
                    // selected button sends false: if geoRefVfrNav is true, a click calls
                    // setGeoRefVfrNav(false).
                    RadioButton(
                        selected = aipState.value.geoRefVfrNav,
                        onClick = { aipModel.setGeoRefVfrNav(!aipState.value.geoRefVfrNav) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    // Puts buttonSpacer width between pairs so the labels do not run into the
                    // previous button.
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "SimpleVFR", style = cntrlTextStyle)
                    RadioButton(
                        selected = aipState.value.geoRefSimpleVfr,
                        onClick = { aipModel.setGeoRefSimpleVfr(!aipState.value.geoRefSimpleVfr) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "ESRI WF", style = cntrlTextStyle)
                    RadioButton(
                        selected = aipState.value.geoRefEsri,
                        onClick = { aipModel.setGeoRefEsri(!aipState.value.geoRefEsri) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }
                // The second row repeats the same read-then-invert pattern for three more flags,
                // again centered horizontally and aligned vertically.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Geo-TIFF", style = cntrlTextStyle)
                    RadioButton(
                        selected = aipState.value.geoRefTiff,
                        onClick = { aipModel.setGeoRefTiff(!aipState.value.geoRefTiff) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "Geo-PDF", style = cntrlTextStyle)
                    RadioButton(
                        selected = aipState.value.geoRefPdf,
                        onClick = { aipModel.setGeoRefPdf(!aipState.value.geoRefPdf) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(text = "mpCoPilot", style = cntrlTextStyle)
                    RadioButton(
                        selected = aipState.value.geoRefMpCoPilot,
                        onClick = { aipModel.setGeoRefMpCoPilot(!aipState.value.geoRefMpCoPilot) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }
                // The third row holds a single toggle for geoRefPreTransformImages, which flips in
                // the same way as the format buttons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Pre-transform images", style = cntrlTextStyle)
                    RadioButton(
                        selected = aipState.value.geoRefPreTransformImages,
                        onClick = { aipModel.setGeoRefPreTransformImages(!aipState.value.geoRefPreTransformImages) },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }
            }
        }
    }
}
