/*
 * Renders a settings list entry where the user picks between VFR and IFR. A local Compose state is
 * first set from masterModel.aipVariant and passed to Selection as an index. Each click writes the
 * chosen variant to both the local state and masterModel, so the view redraws and the model keeps
 * the choice. Shape, paddings and text style come from the SettingsScreenContent receiver.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPVariant

/**
 * Lazy list item of the settings page for selecting the AIP variant.
 */
class SettingsScreenItem(private val content: SettingsScreenContent) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // with(content) brings masterModel, shape, itemBoxPadding, buttonPadding and descTextStyl
        // into scope for the whole layout.
        with(content) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .border(1.dp, primaryColor, shape)
            ) {
                // VFR or IFR ?
                var selectedAIPVariant by remember { mutableStateOf(masterModel.aipVariant) }
                // Labels are tied to AIPVariant by position, with index 0 mapping to entries[0]
                // and index 1 to entries[1], so this order must follow the enum's declaration
                // order.
                val values = listOf("VFR", "IFR")
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(itemBoxPadding),
                ) {
                    // remember keeps the parsed header across recompositions, so the tagged text
                    // is not parsed again on each redraw.
                    val itemHeader = remember { parseTaggedText("<h2><b>Select the AIP variant</h2></b>") }
                    Text(
                        itemHeader,
                        modifier = Modifier.fillMaxWidth(),
                        style = descTextStyl
                    )
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Because it is keyed on content, the lambda is rebuilt only when a
                        // different content is passed. For example, clicking index 1 stores
                        // entries[1], whose ordinal 1 then comes back to Selection as the selected
                        // index.
                        val clickAS = remember(content) {
                            { index: Int ->
                                selectedAIPVariant = AIPVariant.entries[index]
                                content.masterModel.aipVariant = selectedAIPVariant
                            }
                        }
                        // Selection works with the selected index rather than the variant, which
                        // is why ordinal and list position have to agree.
                        Selection(
                            values,
                            selectedAIPVariant.ordinal,
                            buttonPadding,
                            clickAS
                        )
                    }
                }
            }
        }
    }
}
