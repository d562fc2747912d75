/*
 * Draws a full-width decorative header image 120 dp tall.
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
fun TopImage(painter: Painter, alignment: Alignment) {
    // FillHeight scales the image to the 120 dp height, and alignment picks which part shows when
    // the scaled width differs from the available width; the null description makes accessibility
    // services skip it.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(120.dp),
        alignment = alignment,
        contentScale = ContentScale.FillHeight
    )
}
