/*
 * Builds the fixed-width side panel of the page editor, where a user picks which page image is
 * shown, shifts the deprecated image against the current one, and edits the page's georeference.
 * AIPPageEditorView reads one AIPPageViewModelState snapshot plus the StateFlow of each editable
 * editor entry. It hands each entry to PropertyInput, which writes typed text back into the shared
 * TextFieldState. Button clicks call AIPPageViewModel methods directly, while the image choice
 * goes into the caller-owned imgSelection state that the selection buttons both read and set. Two
 * flags gate the controls: a deprecated image must exist for the image buttons and offset shifter,
 * and georeference updates must be unlocked for every georeference input and action. The expert
 * row, including the lock toggle, is composed only when the view model supports expert functions.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.core.guisupport.TextFieldState
import androidx.compose.material.Button
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelState
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.lock
import de.zalrarix.aipbrowserde.resources.lock_open
import org.jetbrains.compose.resources.painterResource

/**
 * Lays out the panel top to bottom: image-selection buttons, the image offset row, then the
 * georeference fields and the optional expert row. Any emission from the view model state or from
 * a collected editor flow recomposes it, so every field value and enabled flag below is recomputed
 * from the latest data.
 */
@Composable
fun AIPPageEditorView(
    viewModel: AIPPageViewModel,
    imgSelection: MutableState<PageEditorImageSelection>,
) {
    // Snapshot of the whole view model state: selection drives the image flags and the lock, and
    // editor supplies the field states and the guess precondition.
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

    // Caption style for the field labels: body2 shrunk to 10sp with a 12sp line height.
    val smallTextStyle = MaterialTheme.typography.body2.copy(
        color = primaryDarkColor,
        fontSize = 10.sp,
        lineHeight = 12.sp
    )

    // Fixed 340dp width at full height; the draw modifier adds the divider after the panel's
    // children are drawn.
    Box(
        modifier = Modifier.width(340.dp).fillMaxHeight()
            .background(MaterialTheme.colors.background)
            .drawWithContent {
                drawPrimaryDarkDivider()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Every image mode except Current, the auto adjust button, the offset shifter and both
        // offset readouts take this flag, so with no deprecated image they are all disabled.
        val hasDeprecatedImage = vms.selection.deprecatedPageImage != null
        // The 10dp padding is applied outside the scroll container, so the whole column scrolls
        // inside a fixed inset once it grows taller than the panel.
        Column(modifier = Modifier.fillMaxSize().padding(10.dp).verticalScroll(rememberScrollState())) {
            Text(
                text = "Updates",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // Four equally weighted buttons, each disabled while its own mode is already selected,
            // so the greyed button marks the active mode. Example: with no deprecated image and
            // Current selected, all four are disabled.
            Row(modifier = Modifier.fillMaxWidth()) {
                ToolbarTooltipArea(
                    tooltip = "Show current page (default).",
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                ) {
                    ImageSelectionCurrentButton(imgSelection)
                }
                ToolbarTooltipArea(
                    tooltip = "Show deprecated page.",
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                ) {
                    DeprecatedImageButton(hasDeprecatedImage, imgSelection)
                }
                ToolbarTooltipArea(
                    tooltip = "Show overlay of deprecated over current page.",
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                ) {
                    OverlayButton(hasDeprecatedImage, imgSelection)
                }
                ToolbarTooltipArea(
                    tooltip = "Show difference between deprecated and current page.",
                    modifier = Modifier.weight(1f)
                ) {
                    DifferenceButton(hasDeprecatedImage, imgSelection)
                }
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                // Weighted spacers at both ends absorb the free width of the flow line, which
                // centres the auto adjust button, the shifter and the two readouts between them.
                Spacer(modifier = Modifier.weight(1f))
                ToolbarTooltipArea(
                    tooltip = "Automatically adjust image offset."
                ) {
                    AutoAdjustImageOffsetButton(viewModel, hasDeprecatedImage)
                }
                Spacer(Modifier.width(5.dp))
                // Each arrow press hands a unit step such as (1, 0) to
                // setCurrentDeprecatedHighResImageOffset; the two readouts that follow show the x
                // and y offsets held in the selection state.
                Shifter(
                    hasDeprecatedImage,
                    viewModel::setCurrentDeprecatedHighResImageOffset,
                )
                Spacer(Modifier.width(5.dp))
                // The offsets are shown as plain toString text in a read-only field, so they
                // cannot be typed here.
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
            // The lock flag, inverted. Every georeference field and action button below takes it
            // as its enabled flag, so locking freezes this whole section while the image controls
            // stay usable.
            val geoRefUpdatesEnabled = !vms.selection.pageGeoReferenceUpdatesLocked
            Text(
                text = "Map scale: 1 / (inv. scale)",
                modifier = Modifier.padding(bottom = 5.dp),
                style = smallTextStyle
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "1 : ")
                // The label reads this value as 1 : value, so an entry of 50000 stands for a map
                // scale of 1/50000.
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
                    // Both guess buttons also need the editor to report that a guess can be
                    // computed, and they pass 2 or 3 to setGuessForPageGeoReference, matching the
                    // two-point and three-point tooltips.
                    GeoRefGuess2Button(geoRefUpdatesEnabled, vms, viewModel)
                }
                Spacer(modifier = Modifier.width(5.dp))
                ToolbarTooltipArea(
                    tooltip = "Set first guess for georeference using three points.",
                ) {
                    GeoRefGuess3Button(geoRefUpdatesEnabled, vms, viewModel)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Page size: (xMin, yMin), (xMax, yMax)",
                modifier = Modifier.padding(bottom = 5.dp),
                style = smallTextStyle
            )
            // Four equally weighted inputs for the page bounds; only the last one omits the
            // trailing 3dp gap, so the row ends flush with the panel padding.
            Row(modifier = Modifier.fillMaxWidth()) {
                PropertyInput(
                    state = pageMinX,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = pageMinY,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = pageMaxX,
                    enabled = geoRefUpdatesEnabled,
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f).padding(end = 3.dp)
                )
                PropertyInput(
                    state = pageMaxY,
                    enabled = geoRefUpdatesEnabled,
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
            // The crop bounds use the same layout and enabled rule as the page bounds.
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
            // Emits one label and one input row per reference point. The loop uses only the index
            // and reads each element's four field flows through it, and the labels are numbered
            // from 1.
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
                // Weights 7:7:4:4 give longitude and latitude 7/22 of the row each and x and y
                // 4/22 each. The lon/lat fields use a text keyboard, while x and y use a number
                // keyboard.
                Row(modifier = Modifier.fillMaxWidth()) {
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
            // Composed only when the view model enables expert functions; without it, this panel
            // offers no sync, shift, clear, reset or lock control.
            if (viewModel.supportExpertFunctions) {
                Spacer(Modifier.height(20.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    ToolbarTooltipArea(
                        tooltip = "Synchronize with image offset."
                    ) {
                        SyncGeoReferenceButton(viewModel, geoRefUpdatesEnabled)
                    }
                    Spacer(Modifier.width(5.dp))
                    // The same arrow control as for the image offset, but each unit step goes to
                    // setCurrentGeoReference, and the control is blocked by the lock rather than
                    // by a missing deprecated image.
                    Shifter(
                        geoRefUpdatesEnabled,
                        viewModel::setCurrentGeoReference
                    )
                    Spacer(Modifier.width(5.dp))
                    ToolbarTooltipArea(
                        tooltip = "Clear georeference data."
                    ) {
                        ClearGeoReferenceButton(viewModel, geoRefUpdatesEnabled)
                    }
                    Spacer(Modifier.width(5.dp))
                    ToolbarTooltipArea(
                        tooltip = "Save modified georeference data."
                    ) {
                        ResetGeoReferenceButton(viewModel, geoRefUpdatesEnabled)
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
                    // The toggle needs a current page image but ignores the lock itself, so a
                    // locked georeference can always be unlocked here while an image is present.
                    val enabled = vms.selection.pageImage != null
                    val checked = vms.selection.pageGeoReferenceUpdatesLocked
                    // checked comes from view model state, so the toggle shows its new position
                    // only after setPageGeoReferenceUpdatesLocked changes that state and the view
                    // recomposes.
                    IconToggleButton(
                        checked = checked,
                        onCheckedChange = {
                            viewModel.setPageGeoReferenceUpdatesLocked(it)
                        },
                        modifier = Modifier.border(1.dp, primaryColor, CircleShape).size(30.dp),
                        enabled = enabled
                    ) {
                        LockIcon(vms)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// The Shifter composable, a row of arrow buttons that call onShift
// with a direction, enabled by the enabled flag.
@Composable
private fun Shifter(
    enabled: Boolean,
    onShift: (Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Three columns form a cross: the left arrow, then up above down, then the right arrow. Each
    // click sends a step of 1 along one axis, with negative y for up and negative x for left.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column {
            IconButton(
                onClick = { onShift(-1, 0) },
                enabled = enabled
            ) {
                Icon(Icons.Filled.ArrowBack, "ShiftLeft")
            }
        }

        Column {
            IconButton(
                onClick = { onShift(0, -1) },
                enabled = enabled,
            ) {
                Icon(Icons.Filled.KeyboardArrowUp, "ShiftUp")
            }

            IconButton(
                onClick = { onShift(0, 1) },
                enabled = enabled,
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, "ShiftDown")
            }
        }

        Column {
            IconButton(
                onClick = { onShift(1, 0) },
                enabled = enabled,
            ) {
                Icon(Icons.Filled.ArrowForward, "ShiftRight")
            }
        }
    }
}

// Boxed, single-line text field bound to a TextFieldState; shown in red when the state is invalid.
@Composable
private fun PropertyInput(
	state: TextFieldState<*>,
	enabled: Boolean,
	readOnly: Boolean = false,
	keyboardType: KeyboardType = KeyboardType.Text,
	modifier: Modifier = Modifier
) {
	// Captured here so that the Done key action can drop focus from this field.
	val localFocusManager = LocalFocusManager.current
	val isError: Boolean = state.isValid().not()
	// Font size in sp; the line height below adds 2, so 13 gives 15sp.
	val fontSize = 13
	Row(
		modifier = modifier,
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.CenterVertically
	) {
		// The border turns red while state.isValid() is false, so an invalid entry is flagged on
		// the first recomposition after typing, without any extra message.
		Box(
			modifier = Modifier
				.height(26.dp)
				.clip(RoundedCornerShape(3.dp))
				.background(primaryUltraLightColor)
				.border(
					width = 1.dp,
					color = if (isError) Color.Red else primaryDarkColor,
					shape = RoundedCornerShape(3.dp)
				),
			contentAlignment = Alignment.Center
		) {
			Row(
				modifier = Modifier,
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.CenterVertically
			) {

				// A locally remembered TextFieldValue keeps the cursor and selection across
				// recompositions, which a plain string taken from the state could not do; it
				// starts from the state's current text.
				val textFieldValueState = remember { mutableStateOf(TextFieldValue(state.stringValue)) }

				// Runs after each successful composition and replaces the local value whenever its
				// text differs from the state's string, so values written into the state from
				// outside this field appear here. While the user types into a writable state, both
				// texts are already equal, so the cursor is left alone. A replacement built from
				// text alone puts the cursor at position 0.
				SideEffect {
					if (textFieldValueState.value.text != state.stringValue)
						textFieldValueState.value = TextFieldValue(state.stringValue)
				}
				val textFieldValue = textFieldValueState.value

				// No capitalisation or autocorrect, and the keyboard shows a Done key that the
				// actions below handle.
				val keyboardOptions: KeyboardOptions = KeyboardOptions(
					capitalization = KeyboardCapitalization.None,
					autoCorrect = false,
					keyboardType = keyboardType,
					imeAction = ImeAction.Done
				)

				// Done clears focus, which also fires the focus handler below and collapses any
				// selection.
				val keyboardActions: KeyboardActions = KeyboardActions(
					onDone = {
						localFocusManager.clearFocus()
					}
				)

				// Read-only or disabled fields draw their text grey; the text is right-aligned
				// like the outputs.
				val basicTextFieldTextStyle: TextStyle = LocalTextStyle.current.copy(
					color = if (readOnly || enabled.not())
						Color.Gray
					else
						primaryDarkColor,
					fontSize = fontSize.sp,
					textAlign = TextAlign.Right,
					lineHeight = (fontSize + 2).sp
				)

				// When state is read-only, only the local value changes. The SideEffect
				// then sets the text back to the state's value.
				BasicTextField(
					value = textFieldValue,
					onValueChange = { newTextFieldValue: TextFieldValue ->
						if (state.isReadOnly.not())
							state.stringValue = newTextFieldValue.text
						textFieldValueState.value = newTextFieldValue
					},
					modifier = Modifier
						.weight(1F)
						.padding(5.dp)
						.onFocusChanged { focusState: FocusState ->
							if (focusState.isFocused.not() && textFieldValueState.value.selection.length > 0)
								// On losing focus with a non-empty selection, collapse it to a
								// cursor at position 0, so no highlighted range stays behind while
								// another field is edited.
								textFieldValueState.value = textFieldValueState.value.copy(selection = TextRange(0))
						},
					enabled = enabled,
					readOnly = readOnly,
					textStyle = basicTextFieldTextStyle,
					keyboardOptions = keyboardOptions,
					keyboardActions = keyboardActions,
					singleLine = true
				)
			}
		}
	}
}

// A bordered, read-only text field row that shows a value in a small grey label style.
@Composable
private fun PropertyOutput(
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Uses the same 13sp text, 15sp line height, 26dp box and 3dp corners as PropertyInput, so
    // inputs and outputs line up when they share a row.
    val labelTextSize = 13
    val shape = RoundedCornerShape( 3.dp)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Box(
            Modifier
                .height(26.dp)
                .clip(shape)
                .background(primaryUltraLightColor)
                .border (1.dp, if (enabled) primaryDarkColor else Color.Gray, shape),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {

                // With a no-op change handler and readOnly set, the shown text always equals value
                // and changes only when the caller passes a new string. The text is grey in every
                // case, and only the border switches to grey when the field is disabled.
                BasicTextField(
                    value = value,
                    onValueChange = { it ->
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding( 5.dp),
                    enabled = enabled,
                    readOnly = true,
                    textStyle = LocalTextStyle.current.copy(
                        color = Color.Gray,
                        fontSize = labelTextSize.sp,
                        textAlign = TextAlign.Right,
                        lineHeight =  (labelTextSize + 2).sp
                    ),
                    singleLine = true
                )
            }
        }
    }
}

// Draws the content, then a thin vertical line along its left edge.
private fun ContentDrawScope.drawPrimaryDarkDivider() {
    // The children are drawn first, so the divider is painted on top of them rather than hidden
    // beneath.
    drawContent()
    // The stroke width is in pixels, so the line stays one pixel wide at any screen density.
    drawLine(primaryDarkColor, Offset(0.0f, 0.0f), Offset(0.0f, size.height), 1.0f)
}

/**
 * Selects the Current image mode. It needs no deprecated image, so it is enabled whenever another
 * mode is shown.
 */
@Composable
private fun ImageSelectionCurrentButton(imgSelection: MutableState<PageEditorImageSelection>) {
    val currentEnabled = imgSelection.value != PageEditorImageSelection.CURRENT
    Button(
        onClick = { imgSelection.value = PageEditorImageSelection.CURRENT },
        modifier = Modifier.fillMaxWidth(),
        enabled = currentEnabled
    ) {
        Text("Current")
    }
}

/**
 * Selects the Deprecated mode; enabled only when a deprecated image exists and that mode is not
 * already selected.
 */
@Composable
private fun DeprecatedImageButton(
    hasDeprecatedImage: Boolean,
    imgSelection: MutableState<PageEditorImageSelection>
) {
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

/**
 * Selects the Overlay mode under the same rule as the Deprecated button.
 */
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

/**
 * Selects the Difference mode; enabled only when a deprecated image exists and Difference is not
 * the active mode.
 */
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

/**
 * Asks the view model to compute the image offset itself. It is available whenever a deprecated
 * image exists, whichever image mode is selected, and the lock does not affect it.
 */
@Composable
private fun AutoAdjustImageOffsetButton(
    viewModel: AIPPageViewModel,
    hasDeprecatedImage: Boolean
) {
    Button(
        onClick = { viewModel.autoAdjustImageOffset() },
        enabled = hasDeprecatedImage
    ) {
        Text("Auto Adjust Image Offset")
    }
}

/**
 * Two-point guess, disabled while georeference updates are locked or while the editor in the
 * passed state snapshot reports that no guess is possible; a click passes 2 to
 * setGuessForPageGeoReference.
 */
@Composable
private fun GeoRefGuess2Button(
    geoRefUpdatesEnabled: Boolean,
    thisWith: AIPPageViewModelState,
    viewModel: AIPPageViewModel
) {
    val guessEnabled = geoRefUpdatesEnabled &&
            thisWith.editor.canGetGuessOfPageGeoReference

    Button(
        onClick = { viewModel.setGuessForPageGeoReference(2) },
        enabled = guessEnabled
    ) {
        Text("Guess 2/2 Updates")
    }
}

/**
 * Three-point variant of the guess button, with the same enabled rule, passing 3 instead.
 */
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

// The final section of the AIP page editor's top-level helpers: the
// geo-reference buttons and the lock icon.

@Composable
private fun SyncGeoReferenceButton(viewModel: AIPPageViewModel, geoRefUpdatesEnabled: Boolean) {
    // Calls syncGeoReferenceWithImageOffset on click and, like the other expert actions, is
    // disabled while georeference updates are locked.
    Button(
        onClick = viewModel::syncGeoReferenceWithImageOffset,
        content = {
            Text(text = "Sync Geo Reference With Image Offset")
        },
        enabled = geoRefUpdatesEnabled,
    )
}

/**
 * Calls clearCurrentGeoReference on click and is disabled while georeference updates are locked.
 */
@Composable
private fun ClearGeoReferenceButton(viewModel: AIPPageViewModel, geoRefUpdatesEnabled: Boolean) {
    Button(
        onClick = viewModel::clearCurrentGeoReference,
        content = {
            Text(text = "Clear Current Geo Reference")
        },
        enabled = geoRefUpdatesEnabled,
    )
}

@Composable
private fun ResetGeoReferenceButton(viewModel: AIPPageViewModel, geoRefUpdatesEnabled: Boolean) {
    // Calls setCurrentGeoReference with no arguments, unlike the georeference shifter, which
    // passes a unit step through the same name.
    Button(
        onClick = { viewModel.setCurrentGeoReference() },
        content = {
            Text(text = "Reset Current Geo Reference")
        },
        enabled = geoRefUpdatesEnabled,
    )
}

/**
 * Shows the closed lock drawable while georeference updates are locked and the open one otherwise,
 * reading the flag from the state snapshot passed in.
 */
@Composable
private fun LockIcon(state: AIPPageViewModelState) {
    Icon(
        painter = painterResource(
            resource = if (state.selection.pageGeoReferenceUpdatesLocked) Res.drawable.lock else Res.drawable.lock_open,
        ),
        contentDescription = null,
    )
}
