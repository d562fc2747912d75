/*
 * Shows a settings list where the user picks the language of AIP chapter and page headlines, then
 * closes the screen. The current AIP is read from the model's change flow, and on first
 * composition the model is asked to initialise its state. The AIP's language is mapped to a button
 * index for Selection, and a chosen index is mapped back to a language and passed to setLanguage.
 * Ok only calls onClose, since language changes are applied as soon as they are chosen.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel

@Composable
fun SettingsScreen(
    onClose: () -> Unit,
    aipModel: AIPModel
) {
    // Reading the collected state through delegation recomposes this screen each time the flow
    // emits a new AIP, so the selected button follows the model.
    val aip by aipModel.aipChangeFlow.collectAsState()
    val buttonPadding = 20.dp

    // The key true never changes, so the effect starts once when the screen enters composition,
    // not on each recomposition.
    LaunchedEffect(true) {
        // ensure we are showing the AIP contents fetched from DB
        aipModel.initializeAIPModelState()
    }

    val settingsDescTextStyle = TextStyle(fontSize = 16.sp, color = Color.DarkGray, fontWeight = FontWeight.Normal)
    val itemBoxPadding = PaddingValues(2.dp)
    val boxShape = RoundedCornerShape(15.dp)


    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item() {
            Box(
                modifier = Modifier.fillMaxWidth().background(Color.White).border(1.dp, primaryColor, boxShape)
            ) {
                // index 0 is German, index 1 is English
                val options = listOf("Deutsch", "English")
                // Every language other than DE maps to index 1, so EN selects "English".
                val index = if (aip.language == AIPLang.DE) 0 else 1
                Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)) {
                    Text(
                        "Select the language of the AIP chapter and page headlines.",
                        modifier = Modifier.fillMaxWidth(),
                        style = settingsDescTextStyle
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Keying remember on aipModel keeps one callback instance across
                        // recompositions; index 0 sets DE and any other index sets EN.
                        Selection(options, index, buttonPadding, remember(aipModel) {
                            { i: Int -> aipModel.setLanguage(if (i == 0) AIPLang.DE else AIPLang.EN) }
                        })
                    }
                }
            }
        }

        item() {
            Row(
                modifier = Modifier.fillParentMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The same buttonPadding is used for the language buttons, keeping both rows sized
                // alike.
                MediaButton(text = "Ok", onClick = onClose, buttonPadding)
            }
        }
    }
}
