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

// Settings item: a bordered box with a description, two radio toggles for the geo-reference options
// and three action buttons.
@Composable
fun LazyItemScope.SettingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    cntrlTextStyle: TextStyle,
    aipModel: AIPModel,
    aip: State<AIPModelState>,
    buttonPadding: Dp,
    buttonSpacer: Dp,
) {
    // Background comes before border in the chain, so the 1 dp border is drawn on top of the white
    // fill.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(
                1.dp,
                primaryColor,
                shape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(itemBoxPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Lets the user select and copy the description text; the controls below stay outside
            // so clicks on them are not taken as selection.
            SelectionContainer {
                descriptionText(
                    descTextStyle = descTextStyle
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Automatic import",
                    style = cntrlTextStyle
                )
                // Used as an on/off toggle: the click flips the model flag, so clicking a selected
                // button clears it. The mark shows only what the model reports back through aip,
                // never local state.
                RadioButton(
                    selected = aip.value.geoRefAutomaticImport,
                    onClick = {
                        aipModel.geoRefAutomaticImport = !aip.value.geoRefAutomaticImport
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                )
                // Spacers sit only between controls, so neither row has a gap at its start or end.
                Spacer(Modifier.width(buttonSpacer))
                Text(
                    text = "Overwrite",
                    style = cntrlTextStyle
                )
                // Independent of the automatic-import toggle; both options may be on or off at
                // once, unlike a normal radio group.
                RadioButton(
                    selected = aip.value.geoRefOverwriteOnImport,
                    onClick = {
                        aipModel.geoRefOverwriteOnImport = !aip.value.geoRefOverwriteOnImport
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The click clears all geo infos at once; nothing here asks for confirmation
                // first.
                Button(
                    onClick = {
                        aipModel.deleteAllGeoInfos()
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                    content = {
                        Text(
                            text = "Delete geo references",
                        )
                    }
                )
                Spacer(Modifier.width(buttonSpacer))
                Button(
                    onClick = {
                        aipModel.importAuxModelMetadata()
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                    content = {
                        Text("Import metadata...")
                    }
                )
                Spacer(Modifier.width(buttonSpacer))
                Button(
                    onClick = {
                        aipModel.exportAuxModelMetadata()
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                    content = {
                        Text("Export metadata...")
                    }
                )
            }
        }
    }
}
