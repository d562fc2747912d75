/*
 * Renders one settings entry in a lazy list as a white card with a border, taking its padding,
 * shape, spacing and text style from the shared SettingsScreenState. The card stacks selectable
 * content from SettingsScreenSelectionContent, a row of two georeference import toggles, and a row
 * of three action buttons. Every control hands its effect to settings.aipModel. The composable
 * keeps no state of its own, and the toggles show whatever settings.aip reports when it
 * recomposes.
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.theme.primaryColor

/**
 * As a composable lambda with a LazyItemScope receiver, an instance can be handed directly to a
 * lazy list as item content.
 */
class SettingsItemContent(val settings: SettingsScreenState) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        scope.run {
            // The background comes before the border, so the 1 dp primaryColor outline in
            // settings.shape draws over the white fill.
            val c = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, settings.shape)

            Box(
                modifier = c,
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(settings.itemBoxPadding)) {
                    // Only the summary content can be selected and copied; the toggles and buttons
                    // sit outside the SelectionContainer.
                    SelectionContainer {
                        SettingsScreenSelectionContent(settings)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Automatic import", style = settings.cntrlTextStyl)
                        // Used as a toggle: each click writes the negation of the value shown, so
                        // clicking while selected clears the flag, for example true becomes false.
                        // The two radio buttons are independent, so both flags can be on at once.
                        RadioButton(
                            selected = settings.aip.geoRefAutomaticImport,
                            onClick = { settings.aipModel.geoRefAutomaticImport = !settings.aip.geoRefAutomaticImport },
                            modifier = Modifier.padding(settings.buttonPadding)
                        )
                        // The same settings.buttonSpacer width also separates the action buttons
                        // below.
                        Spacer(modifier = Modifier.run { Modifier.width(settings.buttonSpacer) })
                        Text("Overwrite", style = settings.cntrlTextStyl)
                        RadioButton(
                            selected = settings.aip.geoRefOverwriteOnImport,
                            onClick = { settings.aipModel.geoRefOverwriteOnImport = !settings.aip.geoRefOverwriteOnImport },
                            modifier = Modifier.padding(settings.buttonPadding)
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        // Deletes all geo infos as soon as it is clicked, with no confirmation
                        // step here.
                        Button(
                            onClick = { settings.aipModel.deleteAllGeoInfos() },
                            modifier = Modifier.padding(settings.buttonPadding)
                        ) {
                            deleteButtonLabel()
                        }
                        Spacer(modifier = Modifier.run { Modifier.width(settings.buttonSpacer) })
                        // Import and export both work on the auxiliary model metadata through
                        // aipModel; this composable only triggers them and shows no result.
                        Button(
                            onClick = { settings.aipModel.importAuxModelMetadata() },
                            modifier = Modifier.padding(settings.buttonPadding)
                        ) {
                            importButtonLabel()
                        }
                        Spacer(modifier = Modifier.run { Modifier.width(settings.buttonSpacer) })
                        Button(
                            onClick = { settings.aipModel.exportAuxModelMetadata() },
                            modifier = Modifier.padding(settings.buttonPadding)
                        ) {
                            exportButtonLabel()
                        }
                    }
                }
            }
        }
    }
}
