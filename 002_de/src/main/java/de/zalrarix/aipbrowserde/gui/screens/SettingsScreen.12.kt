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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel

/**
 * As a LazyItemScope extension this can only be called from inside a lazy list item.
 */
@Composable
private fun LazyItemScope.settingsScreenItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    aipModel: AIPModel,
    buttonPadding: Dp
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape = shape)
    ) {
        // Padding is applied inside the bordered Box, so the content stays clear of the outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(itemBoxPadding)
        ) {
            // Lets the user select and copy the description text.
            SelectionContainer {
                settingsScreenItemDescription(descTextStyle)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // remember(aipModel) keeps one onClick lambda per model, so recomposition does not
                // pass Button a new lambda each time; a different aipModel creates a new one.
                Button(
                    onClick = remember(aipModel) {
                        { aipModel.exportAllPageRelatedMetadata() }
                    },
                    modifier = Modifier.padding(buttonPadding)
                ) {
                    Text("Seitenbezogene Metadaten exportieren")
                }
            }
        }
    }
}
