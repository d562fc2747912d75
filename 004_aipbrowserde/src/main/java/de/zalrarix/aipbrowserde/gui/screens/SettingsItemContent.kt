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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState

/**
 * Settings list item for selecting the language of the AIP headlines.
 */
class LanguageItem(private val shape: RoundedCornerShape,
                          private val itemBoxPadding: PaddingValues,
                          private val aip: State<AIPModelState>,
                          private val descTextStyle: TextStyle,
                          private val buttonPadding: Dp,
                          private val aipModel: AIPModel) {

    /**
     * Declared on LazyItemScope so it can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape),
            contentAlignment = Alignment.TopStart
        ) {
            // The order must match the index mapping below and in the callback: index 0 is German,
            // 1 is English. Reordering or adding entries without changing both mappings would
            // select the wrong language.
            val options = listOf("Deutsch", "English")
            // Reading aip.value here makes this item recompose when the model state changes. Any
            // language other than DE shows as index 1, so a third AIPLang value would appear as
            // English.
            val selectedOptionIndex = if (aip.value.language == AIPLang.DE) 0 else 1
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(itemBoxPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Select the language of the AIP chapter and page headlines.",
                    modifier = Modifier.fillMaxWidth(),
                    style = descTextStyle
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Index 0 selects German, any other index English
                    val callback = remember(aipModel) { { i: Int ->
                        aipModel.setLanguage(if (i == 0) AIPLang.DE else AIPLang.EN)
                    } }
                    // The callback is remembered per aipModel, so the same lambda instance is
                    // passed on recomposition unless the model changes.
                    Selection(options, selectedOptionIndex, buttonPadding, callback)
                }
            }
        }
    }
}
