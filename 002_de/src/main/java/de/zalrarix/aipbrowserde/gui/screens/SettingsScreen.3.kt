/*
 * Shows a settings screen as a centered column holding a lazy list with one bordered item, where
 * the user picks the AIP variant from two buttons. The chosen variant lives in local Compose
 * state, seeded once from masterModel.aipVariant. Picking a button updates that state, writes the
 * variant back to the model and persists it through saveSettings. Button padding and description
 * text style come from measureTextSettings, computed from the current screen width.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.Dimens
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.AIPVariant
import de.zalrarix.aipbrowserde.model.MasterModel

@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    masterModel: MasterModel,
    setAppearanceToOffsets: () -> Unit,
    setUnitsToOffsets: () -> Unit,
    draw: () -> Unit
) {


    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.fillMaxSize(),
    ) {
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        // Button padding and the description style come from the same measureTextSettings call, so
        // both scale together with the screen width.
        val buttonPadding = measureTextSettings(screenWidth, 150, masterModel).buttonPadding
        val descTextStyle =
            measureTextSettings(screenWidth, 150, masterModel).descTextStyle
        val shape = RoundedCornerShape(15.dp)
        val itemBoxPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp)

        // Narrows the list to the screen width minus 20dp; for example, a 360dp screen gives
        // 340dp, which leaves a 10dp margin on each side once the outer column centers it.
        Column(
            modifier = Modifier.width(screenWidth - 20.dp),

            ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                contentPadding = PaddingValues(Dimens.paddingSmall),
                verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium)
            ) {


                // AIP variant chooser: a bordered box with a heading and the selectable variants
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .border(width = 1.dp, color = primaryColor, shape = shape),

                        ) {
                        // remember has no key, so the model's variant is read only when this item
                        // first enters composition; later changes made to masterModel elsewhere do
                        // not show here until the item is composed again.
                        var selectedAIPVariant by remember {
                            mutableStateOf(masterModel.aipVariant)
                        }
                        // Option positions map to variants through ordinal and AIPVariant.entries,
                        // so picking "IFR" at index 1 yields entries[1]; each label matches its
                        // variant only while this list follows the enum's declaration order.
                        val options = listOf("VFR", "IFR")
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(itemBoxPadding)
                        ) {
                            // Parsing the tagged heading inside remember means it runs once per
                            // composition lifetime, not on every recomposition.
                            val annotatedString: AnnotatedString = remember {
                                parseTaggedText("<h2><b>Select the AIP variant</h2></b>")
                            }
                            Text(
                                text = annotatedString,
                                modifier = Modifier
                                    .fillMaxWidth(),
                                style = descTextStyle
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top
                            ) {

                                // The highlighted option follows the local state's ordinal, so it
                                // changes as soon as the callback assigns selectedAIPVariant.
                                Selection(options = options,
                                    index = selectedAIPVariant.ordinal,
                                    buttonPadding = buttonPadding,
                                    onOptionSelected = remember(masterModel) {
                                        { index: Int ->
                                            selectedAIPVariant = AIPVariant.entries[index]
                                            // The model is updated before saveSettings runs, so
                                            // the saved settings already contain the new variant.
                                            masterModel.aipVariant = selectedAIPVariant
                                            masterModel.saveSettings()
                                        }
                                    })

                            }
                        }
                    }
                }


            }
        }
    }
}
