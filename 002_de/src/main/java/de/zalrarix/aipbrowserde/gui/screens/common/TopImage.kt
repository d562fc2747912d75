/*
 * Draws an image across the full width in a band 120 dp high. The image is scaled to fill that
 * height, and the caller's alignment decides which part shows when the scaled width differs from
 * the band.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun TopImage(
    painter: Painter,
    alignment: Alignment
) {
    // A null content description leaves the image unannounced to accessibility services.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        alignment = alignment,
        contentScale = ContentScale.FillHeight
    )
}
