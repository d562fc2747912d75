package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelState
import de.zalrarix.core.guisupport.TextFieldState

// Draws the content, then a thin vertical line along its left edge.
private fun ContentDrawScope.drawPrimaryDarkDivider() {
    // Content is drawn first so the divider lands on top of it; swapping the two calls would let
    // the content paint over the line.
    drawContent()
    drawLine(primaryDarkColor, Offset(0.0f, 0.0f), Offset(0.0f, size.height), 1.0f)
}

@Composable
private fun ImageSelectionCurrentButton(imgSelection: MutableState<PageEditorImageSelection>) {
    // A mode button is disabled while its mode is already selected, so the four buttons act as a
    // single-choice group. Current is the only one that doesn't need a deprecated image.
    val currentEnabled = imgSelection.value != PageEditorImageSelection.CURRENT
    Button(
        onClick = { imgSelection.value = PageEditorImageSelection.CURRENT },
        modifier = Modifier.fillMaxWidth(),
        enabled = currentEnabled
    ) {
        Text("Current")
    }
}

@Composable
private fun DeprecatedImageButton(
    hasDeprecatedImage: Boolean,
    imgSelection: MutableState<PageEditorImageSelection>
) {
    // Enabled only when a deprecated image exists and this mode isn't already selected. Overlay
    // and Difference follow the same rule.
    val deprecatedEnabled = hasDeprecatedImage &&
            imgSelection.value != PageEditorImageSelection.DEPRECATED
    Button(
        onClick = { imgSelection.value = PageEditorImageSelection.DEPRECATED },
        modifier = Modifier.fillMaxWidth(),
        enabled = deprecatedEnabled
    ) {
        Text("Deprecated")
    }
}

@Composable
private fun OverlayButton(
    hasDeprecatedImage: Boolean,
    imgSelection: MutableState<PageEditorImageSelection>
) {
    val overlayEnabled = hasDeprecatedImage &&
            imgSelection.value != PageEditorImageSelection.OVERLAY
    Button(
        onClick = { imgSelection.value = PageEditorImageSelection.OVERLAY },
        modifier = Modifier.fillMaxWidth(),
        enabled = overlayEnabled
    ) {
        Text("Overlay")
    }
}

@Composable
private fun DifferenceButton(
    hasDeprecatedImage: Boolean,
    imgSelection: MutableState<PageEditorImageSelection>
) {
    val deltaEnabled = hasDeprecatedImage &&
            imgSelection.value != PageEditorImageSelection.DIFFERENCE
    Button(
        onClick = { imgSelection.value = PageEditorImageSelection.DIFFERENCE },
        modifier = Modifier.fillMaxWidth(),
        enabled = deltaEnabled
    ) {
        Text("Difference")
    }
}

@Composable
private fun AutoAdjustImageOffsetButton(
    viewModel: AIPPageViewModel,
    hasDeprecatedImage: Boolean
) {
    // Unlike the mode buttons, this stays enabled whatever mode is selected; it depends only on a
    // deprecated image existing.
    Button(
        onClick = { viewModel.autoAdjustImageOffset() },
        enabled = hasDeprecatedImage
    ) {
        Text("Auto Adjust Image Offset")
    }
}

@Composable
private fun GeoRefGuess2Button(
    geoRefUpdatesEnabled: Boolean,
    thisWith: AIPPageViewModelState,
    viewModel: AIPPageViewModel
) {
    // Both guess buttons share this enable rule and differ only in the number passed to
    // setGuessForPageGeoReference.
    val guessEnabled = geoRefUpdatesEnabled &&
            thisWith.editor.canGetGuessOfPageGeoReference

    Button(
        onClick = { viewModel.setGuessForPageGeoReference(2) },
        enabled = guessEnabled
    ) {
        Text("Guess 2/2 Updates")
    }
}

@Composable
private fun GeoRefGuess3Button(
    geoRefUpdatesEnabled: Boolean,
    thisWith: AIPPageViewModelState,
    viewModel: AIPPageViewModel
) {
    val guessEnabled = geoRefUpdatesEnabled &&
            thisWith.editor.canGetGuessOfPageGeoReference

    Button(
        onClick = { viewModel.setGuessForPageGeoReference(3) },
        enabled = guessEnabled
    ) {
        Text("Guess 3/4 Updates")
    }
}

private fun readRefPtLonDeg(refPtLonDegState: State<TextFieldState<Double>>): TextFieldState<Double> {
    return refPtLonDegState.value
}
