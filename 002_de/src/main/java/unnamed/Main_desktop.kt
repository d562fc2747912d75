/*
 * Renders the desktop window's content and keeps its title in step with the model. The AIPModel is
 * obtained from Koin, its state flow is collected as Compose state, and a keyed effect pushes a
 * new title through the callback. The App UI is drawn in the light palette, with ModelBridge
 * passed to it as its lifecycle control.
 */
package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.zalrarix.aipbrowserde.gui.App
import de.zalrarix.aipbrowserde.gui.theme.lightColorPalette
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun MainView(titleMessage: (String) -> Unit) {
    // An anonymous KoinComponent lets this top-level composable use the inject delegate; no
    // remember is used, so a new holder is made on each recomposition.
    val koin = (object : KoinComponent {
        val aipModel: AIPModel by inject()
    }).aipModel
    val aipModelState: AIPModelState by koin.aipModelState.collectAsState()
    val aipVariant = aipModelState.aipVariant
    val page = aipModelState.selection.page
    // Update the window title whenever the variant or the selected page changes.
    LaunchedEffect(aipVariant, page) {
        val variantText = aipModelState.aipVariant
        // With no page or no effective date the suffix is empty, so the title is just the variant;
        // a date X gives "<variant> - Effective: X".
        val suffix = aipModelState.selection.page?.effectiveIsoDate?.let {
            " - Effective: $it"
        } ?: ""
        titleMessage("$variantText$suffix")
    }
    MaterialTheme(colors = lightColorPalette) {
        App(ModelBridge)
    }
}
