package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.IconToggleButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

@Composable
fun AIPPageEditorView(
    viewModel: AIPPageViewModel,
    imgSelection: MutableState<PageEditorImageSelection>,
) {
    // Recomposes whenever the view model publishes a new state.
    val vms by viewModel.viewModelState.collectAsState()

    // Collect flow states of individual editor entries so that they can be used
    // in text field models.
    val invScale by vms.editor.invScale.stateFlow.collectAsState()
    val pageMinX by vms.editor.pageMinX.stateFlow.collectAsState()
    val pageMinY by vms.editor.pageMinY.stateFlow.collectAsState()
    val pageMaxX by vms.editor.pageMaxX.stateFlow.collectAsState()
    val pageMaxY by vms.editor.pageMaxY.stateFlow.collectAsState()
    val cropMinX by vms.editor.cropMinX.stateFlow.collectAsState()
    val cropMinY by vms.editor.cropMinY.stateFlow.collectAsState()
    val cropMaxX by vms.editor.cropMaxX.stateFlow.collectAsState()
    val cropMaxY by vms.editor.cropMaxY.stateFlow.collectAsState()

    // Small caption style for the field group labels.
    val smallTextStyle = MaterialTheme.typography.body2.copy(
        color = primaryDarkColor,
        fontSize = 10.sp,
        lineHeight = 12.sp
    )

    // The editor panel has a fixed width of 340dp and fills the available height.
    Box(
        modifier = Modifier.width(340.dp).fillMaxHeight()
            .background(MaterialTheme.colors.background)
            .drawWithContent {
                drawBehindEditor(this)
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Without a deprecated page image, the deprecated, overlay and difference views are
        // disabled, along with auto adjust, the offset shifter and the offset outputs.
        val hasDeprecatedImage = vms.selection.deprecatedPageImage != null
        // Padding is applied before the scroll, so the 10dp inset stays fixed while the column
        // scrolls when the content is taller than the panel.
        Column(modifier = Modifier.fillMaxSize().padding(10.dp).verticalScroll(rememberScrollState())) {
            Text(
                text = "Updates",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                ToolbarTooltipArea(
                    tooltip = "Show current page (default).",
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                ) {
                    // Only this view takes no availability flag, so the current page can always be
                    // selected.
                    currentPageTooltipContent(imgSelection)
                }
                ToolbarTooltipArea(
                    tooltip = "Show deprecated page.",
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                ) {
                    deprecatedPageTooltipContent(hasDeprecatedImage, imgSelection)
                }
                ToolbarTooltipArea(
                    tooltip = "Show overlay of deprecated over current page.",
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                ) {
                    overlayTooltipContent(hasDeprecatedImage, imgSelection)
                }
                ToolbarTooltipArea(
                    tooltip = "Show difference between deprecated and current page.",
                    modifier = Modifier.weight(1f)
                ) {
                    differenceTooltipContent(hasDeprecatedImage, imgSelection)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal weights on the leading and trailing spacers centre the controls between
                // them.
                Spacer(modifier = Modifier.weight(1f))
                ToolbarTooltipArea(
                    tooltip = "Automatically adjust image offset."
                ) {
                    autoAdjustTooltipContent(viewModel, hasDeprecatedImage)
                }
                Spacer(Modifier.width(5.dp))
                // The shifter hands its changes to the view model's offset setter. The resulting
                // offsets are shown read-only in the two outputs next to it.
                Shifter(
                    hasDeprecatedImage,
                    viewModel::setCurrentDeprecatedHighResImageOffset,
                )
                Spacer(Modifier.width(5.dp))
                // Offsets are shown as plain toString output without formatting, each in a fixed
                // 40dp field.
                PropertyOutput(
                    vms.selection.deprecatedPageImageXOffset.toString(),
                    hasDeprecatedImage,
                    modifier = Modifier.width(40.dp)
                )
                Spacer(Modifier.width(3.dp))
                PropertyOutput(
                    vms.selection.deprecatedPageImageYOffset.toString(),
                    hasDeprecatedImage,
                    modifier = Modifier.width(40.dp)
                )
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Georeference",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // While the georeference is locked, every georeference input and action below is
            // disabled. The lock toggle is the one exception.
            val geoRefUpdatesEnabled = !vms.selection.pageGeoReferenceUpdatesLocked
            Text(
                text = "Map scale: 1 / (inv. scale)",
                modifier = Modifier.padding(bottom = 5.dp),
                style = smallTextStyle
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The page scale is shown as 1 : invScale. For example, an entry of 25000 means
                // one unit on the page stands for 25000 units on the ground.
                Text(text = "1 : ")
                PropertyInput(
                    state = invScale,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.width(70.dp),
                )
                Spacer(modifier = Modifier.width(10.dp))
                ToolbarTooltipArea(
                    tooltip = "Set first guess for georeference using two points.",
                ) {
                    firstGuessTwoPointsContent(geoRefUpdatesEnabled, vms, viewModel)
                }
                Spacer(modifier = Modifier.width(5.dp))
                ToolbarTooltipArea(
                    tooltip = "Set first guess for georeference using three points.",
                ) {
                    firstGuessThreePointsContent(geoRefUpdatesEnabled, vms, viewModel)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Page size: (xMin, yMin), (xMax, yMax)",
                modifier = Modifier.padding(bottom = 5.dp),
                style = smallTextStyle
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                // Unlike the crop inputs, the page size inputs are single line.
                PropertyInput(
                    state = pageMinX,
                    enabled = geoRefUpdatesEnabled,
                    singleLine = true,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = pageMinY,
                    enabled = geoRefUpdatesEnabled,
                    singleLine = true,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = pageMaxX,
                    enabled = geoRefUpdatesEnabled,
                    singleLine = true,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = pageMaxY,
                    enabled = geoRefUpdatesEnabled,
                    singleLine = true,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Crop size: (xMin, yMin), (xMax, yMax)",
                modifier = Modifier.padding(bottom = 5.dp),
                style = smallTextStyle
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                PropertyInput(
                    state = cropMinX,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = cropMinY,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = cropMaxX,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = cropMaxY,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f)
                )
            }
            // Builds one labelled row per reference point, numbered from 1. Each point's four
            // flows are collected inside the loop, so every composition subscribes once per
            // element.
            vms.editor.refPtElements.forEachIndexed { index, _ ->
                val refPtLonDeg by vms.editor.refPtElements[index].refPtLonDeg.stateFlow.collectAsState()
                val refPtLatDeg by vms.editor.refPtElements[index].refPtLatDeg.stateFlow.collectAsState()
                val refPtX by vms.editor.refPtElements[index].refPtX.stateFlow.collectAsState()
                val refPtY by vms.editor.refPtElements[index].refPtY.stateFlow.collectAsState()
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Reference point ${index + 1}: (lon, lat, x, y)",
                    modifier = Modifier.padding(bottom = 5.dp),
                    style = smallTextStyle
                )
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Longitude and latitude use a text keyboard, unlike the numeric x and y
                    // fields. The 7:7:4:4 weights give them wider fields. With about 311dp of row
                    // width after padding, lon and lat get about 99dp each and x and y about 57dp
                    // each.
                    PropertyInput(
                        state = refPtLonDeg,
                        enabled = geoRefUpdatesEnabled,
                        keyboardType = KeyboardType.Text,
                        modifier = Modifier.weight(7f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        state = refPtLatDeg,
                        enabled = geoRefUpdatesEnabled,
                        keyboardType = KeyboardType.Text,
                        modifier = Modifier.weight(7f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        state = refPtX,
                        enabled = geoRefUpdatesEnabled,
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(4f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        state = refPtY,
                        enabled = geoRefUpdatesEnabled,
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(4f)
                    )
                }
            }
            // The georeference action row and the lock toggle exist only with expert functions.
            // Without them, the lock state cannot be changed from this view.
            if (viewModel.supportExpertFunctions) {
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    ToolbarTooltipArea(
                        tooltip = "Synchronize with image offset."
                    ) {
                        synchronizeContent(viewModel, geoRefUpdatesEnabled)
                    }
                    Spacer(Modifier.width(5.dp))
                    // The same shifter control, here moving the georeference instead of the image
                    // offset. It is disabled while the georeference is locked.
                    Shifter(
                        geoRefUpdatesEnabled,
                        viewModel::setCurrentGeoReference
                    )
                    Spacer(Modifier.width(5.dp))
                    ToolbarTooltipArea(
                        tooltip = "Clear georeference data."
                    ) {
                        clearGeoReferenceContent(viewModel, geoRefUpdatesEnabled)
                    }
                    Spacer(Modifier.width(5.dp))
                    ToolbarTooltipArea(
                        tooltip = "Save modified georeference data."
                    ) {
                        saveGeoReferenceContent(viewModel, geoRefUpdatesEnabled)
                    }
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    // Enabling depends only on a page image being present, not on the lock, so a
                    // locked georeference can still be unlocked here.
                    val enabled = vms.selection.pageImage != null
                    val checked = vms.selection.pageGeoReferenceUpdatesLocked
                    // Passes the new checked value to the handler. The displayed state follows the
                    // view model's lock flag, not the click itself.
                    IconToggleButton(
                        checked = checked,
                        onCheckedChange = {
                            onGeoReferenceLockChanged(viewModel, it)
                        },
                        modifier = Modifier.border(1.dp, primaryColor, CircleShape).size(30.dp),
                        enabled = enabled
                    ) {
                        geoReferenceLockContent(vms)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
