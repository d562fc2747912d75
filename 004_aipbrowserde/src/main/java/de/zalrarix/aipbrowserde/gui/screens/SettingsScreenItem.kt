/*
 * Draws one settings card for a lazy list and connects its controls to the AIP model. The card
 * holds a selectable description, two toggles for geo-reference import options and three action
 * buttons. Each control reads its current value from the aipState snapshot and writes changes
 * through aipModel setters or method calls. Reading aipState.value during composition makes the
 * card recompose whenever that state changes. Styling and sizes are injected through the
 * constructor, so the card depends on its caller for them.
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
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
 * The constructor holds the styling values and model references that invoke draws with; shape is
 * applied only to the border modifier.
 */
class SettingsScreenItem(
    private val shape: RoundedCornerShape,
    private val itemBoxPadding: PaddingValues,
    private val descTextStyl: TextStyle,
    private val cntrlTextStyl: TextStyle,
    private val aipModel: AIPModel,
    private val aipState: State<AIPModelState>,
    private val buttonPadding: Dp,
    private val buttonSpacer: Dp
) {

    /**
     * As an operator, invoke lets the caller write item(scope) inside a LazyColumn item block,
     * just as it would call a composable function.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(width = 1.dp, shape = shape, color = primaryColor)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)
            ) {
                // Wrapping the description lets the user select and copy its text; the controls
                // below sit outside the container and are not selectable.
                SelectionContainer {
                    SettingsScreenDescription(descTextStyl)
                }
                //geo-ref
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Automatic import",
                        style = cntrlTextStyl
                    )
                    // The radio button acts as a toggle: a click writes the negation of the
                    // current state value to the model. For example, with geoRefAutomaticImport
                    // false, a click sets the model property to true. The selected mark only
                    // follows once aipState reports the new value, not when the assignment is
                    // made.
                    RadioButton(
                        selected = aipState.value.geoRefAutomaticImport,
                        onClick = { aipModel.geoRefAutomaticImport = aipState.value.geoRefAutomaticImport.not() },
                        modifier = Modifier.padding(buttonPadding)
                    )
                    Spacer(modifier = Modifier.width(buttonSpacer))
                    Text(
                        text = "Overwrite",
                        style = cntrlTextStyl
                    )
                    // Overwrite is a separate flag from automatic import; clicking one does not
                    // change the other.
                    RadioButton(
                        selected = aipState.value.geoRefOverwriteOnImport,
                        onClick = { aipModel.geoRefOverwriteOnImport = aipState.value.geoRefOverwriteOnImport.not() },
                        modifier = Modifier.padding(buttonPadding)
                    )
                }
                //buttons for actions
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Clicking this button calls deleteAllGeoInfos directly, with no confirmation
                    // step in this composable.
                    Button(
                        onClick = { aipModel.deleteAllGeoInfos() },
                        modifier = Modifier.padding(buttonPadding)
                    ) { deleteAllGeoInfosLabel() }
                    Spacer(modifier = Modifier.width(buttonSpacer))

                    // Import and export both call the model directly; any file choice or feedback
                    // must come from the model methods, because none appears here.
                    Button(
                        onClick = { aipModel.importAuxModelMetadata() },
                        modifier = Modifier.padding(buttonPadding)
                    ) { importAuxModelMetadataLabel() }
                    Spacer(modifier = Modifier.width(buttonSpacer))

                    Button(
                        onClick = { aipModel.exportAuxModelMetadata() },
                        modifier = Modifier.padding(buttonPadding)
                    ) { exportAuxModelMetadataLabel() }
                }
            }
        }
    }
}
