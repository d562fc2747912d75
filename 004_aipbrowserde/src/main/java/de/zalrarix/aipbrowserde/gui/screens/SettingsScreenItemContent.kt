/*
 * Renders one settings entry for a lazy list: a white box with a rounded border, a heading and a
 * two-option selector for the AIP variant. The instance holds the styling values and the master
 * model, and is called as a function inside a LazyItemScope to emit the UI. The choice starts from
 * masterModel.aipVariant and is kept in remembered state. Each new choice is written straight back
 * to the master model.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant

class AipVariantItem(
    val shape: RoundedCornerShape,
    val itemBoxPadding:PaddingValues,
    val masterModel: MasterModel,
    val descTextStyle:TextStyle,
    val buttonPadding:Dp
) {
    //================================================      UI       ================================================//
    /**
     * The UI to display one item inside of the [LazyColumn].
     */

    @Composable
    operator fun invoke(item : LazyItemScope) {
        // Box border and item shape share the same RoundedCornerShape, so the outline follows the
        // caller's corners; propagateMinConstraints = false lets the inner Column size itself
        // instead of being forced to the Box's minimum.
        Box(modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color.White,
                )
                .border(
                    width = 1.dp,
                    color = primaryColor,
                    shape = shape
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            // read the last settings
            var selectedAIPVariant by remember {
                // Without a key, remember reads the model only when this item first enters
                // composition; later changes made elsewhere to masterModel.aipVariant do not reach
                // this state while the item stays composed.
                mutableStateOf(masterModel.aipVariant)
            }
            // Labels are matched to AIPVariant.entries by position, so their order must follow the
            // enum's declaration order.
            val options = listOf("VFR", "IFR")
            Column( modifier = Modifier.fillMaxWidth().padding(itemBoxPadding),
            ) {
                // The heading markup is constant, so it is parsed once and reused on
                // recomposition.
                val txt = remember {parseTaggedText("<h2><b>Select the AIP variant</h2></b>")}
                Text( text= txt, modifier = Modifier.fillMaxWidth(), style = descTextStyle )
                Row(modifier= Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top) {
                    // callback from the lowest level. Trigger an update of the main model.
                    val onSelect = remember(masterModel) { { index:Int ->
                        selectedAIPVariant = AIPVariant.entries[index]
                        // update the master model
                        masterModel.aipVariant = selectedAIPVariant
                    } }
                    // The index sent out is the variant's ordinal, and onSelect turns a clicked
                    // index back into AIPVariant.entries[index]; clicking index 1 stores whichever
                    // variant is declared second.
                    Selection(options = options, index =selectedAIPVariant.ordinal, buttonPadding=buttonPadding, onOptionSelected = onSelect)
                }  // end option row
            }
        }
    }

}
