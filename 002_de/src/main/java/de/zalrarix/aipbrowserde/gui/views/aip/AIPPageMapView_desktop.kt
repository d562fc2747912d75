/*
 * Desktop Compose view that draws the AIP page's map and lays a tile attribution band over its
 * bottom edge. The view model's map model is cast to MapModelImpl, and its map manager supplies
 * the CmpGraphics renderer, the map pane and a state whose current tile source sets the
 * attribution text.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.whiteSemiTransparent
import de.zalrarix.aipbrowserde.model.maps.MapModelImpl
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.cmpmap.MapPane
import java.awt.Toolkit

@Composable
fun AIPPageMapView(viewModel: AIPPageViewModel) {

    // Compute physical screen pixels per inch from display scaling and screen resolution
    val density = LocalDensity.current.density.toDouble()
    // Keyed on density, so the product is recomputed only when scaling changes; for example,
    // density 1.5 at 96 dpi gives 144.
    val physicalDpi = remember(density) {
        density * Toolkit.getDefaultToolkit().screenResolution
    }

    // Requires a MapModelImpl whose mapManager is non-null; otherwise this cast or the later !!
    // throws.
    val mapModel = viewModel.mapModel as MapModelImpl

    // The Box stacks its children, so the column below is drawn on top of the map pane.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        MapPane(
            renderer = mapModel.mapManager!!.graphics as CmpGraphics,
            mapPane = mapModel.mapManager!!.mapPane,
            screenResolution = physicalDpi
        )

        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // This weighted spacer takes all leftover height, which pushes the attribution band to
            // the bottom.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
            // The band is only as tall as its text, and the semi-transparent background keeps the
            // map visible beneath it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = whiteSemiTransparent),
            ) {
                // With no tile source the band has no content, so no attribution is shown. The state
                // brings a newly selected map's attribution.
                mapModel.mapManager!!.mapManagerState.collectAsState().value.mapTileSource?.let { mapTileSource ->
                    Text(
                        modifier = Modifier.padding(3.dp),
                        text = mapTileSource.attribution,
                        color = primaryDarkColor,
                        fontSize = 14.sp,
                    )
                }
            }
        }

    }
}
