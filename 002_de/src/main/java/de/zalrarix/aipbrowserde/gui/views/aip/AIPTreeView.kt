/*
 * Builds the AIP tree screen: a toolbar with an aerodrome-only toggle, a headline search field and
 * an optional outdated-georeference filter, then the tree content and a popup of search
 * suggestions. AIPTreeView collects the view model state and creates the shared mutable states
 * (typed text, match list, popup flag, validity) that both SearchView and ReferenceSuggestions
 * read and write. Each edit in SearchView queries the view model for matching references. A single
 * match is selected at once, and several matches open the popup. Clicking a popup entry selects by
 * its displayed title and resets the field and popup.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.IconToggleButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.LazyColumnScrollbar
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.common.cursorForWait
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.secondaryLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.gui.theme.StylingHints
import de.zalrarix.aipbrowserde.hideTitleBar
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.filter_alt
import de.zalrarix.aipbrowserde.resources.flight_takeoff
import de.zalrarix.aipbrowserde.resources.search
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelImpl
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState
import de.zalrarix.compose.viewmodel.buildViewModel
import kotlin.math.min
import org.jetbrains.compose.resources.painterResource

@Composable
fun AIPTreeView(
    viewModel: AIPTreeViewModel = buildViewModel({ AIPTreeViewModelImpl(it) }, { it.dispose() })
) {
    val vms: State<AIPTreeViewModelState> = viewModel.viewModelState.collectAsState()
    // Styling hints switch to their touch variant when the view model reports a touch primary
    // device; nav bar height and corner size below come from them.
    val stylingHints = stylingHints(vms.value.primaryDevice == PrimaryDevice.TOUCH)
    val density = LocalDensity.current
    // Popup offsets are in pixels, so the nav bar height in dp is scaled by density, e.g. 48 dp at
    // density 2 gives 96 px, which places the popup just below the toolbar row.
    val selectionPopupOffset = IntOffset(0, (stylingHints.navBarSize * density.density).toInt())
    val selectionPopupExpanded = remember { mutableStateOf(false) }
    val referenceSelections = remember { mutableStateOf(emptyList<AIPReference>()) }

    val lang = vms.value.language
    // Keyed on the language so a language change rebuilds the derived state; derivedStateOf then
    // recomputes the title list whenever referenceSelections changes.
    val suggestions = remember(lang) {
        derivedStateOf {
            referenceSelections.value.map { ref ->
                ref.title(lang)
            }
        }
    }
    // One cap serves both the query limit passed to getReferencesForPattern and the number of rows
    // the popup lists.
    val maxNumSuggestions = 50
    val selectedText = remember { mutableStateOf(TextFieldValue()) }
    val valid = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(stylingHints.cornerSize.dp)

    // Shows the wait cursor while the view model is busy, and draws a 1 px line on the left edge
    // only when the title bar is visible.
    Column(modifier = Modifier.cursorForWait(vms.value.isBusy).drawBehind {
        if (!hideTitleBar) {
            drawLine(
                color = primaryUltraLightColor,
                start = Offset(0f, 0f),
                end = Offset(0f, size.height),
                strokeWidth = 1f
            )
        }
    }) {
        Row(modifier = Modifier
            .height(stylingHints.navBarSize.dp)
            .fillMaxWidth()
            .background(primaryColor)
            .drawBehind {
                // The right-edge line is drawn at width minus one so it stays inside the toolbar's
                // bounds.
                if (!hideTitleBar) {
                    drawLine(
                        color = primaryUltraLightColor,
                        start = Offset(size.width - 1f, 0f),
                        end = Offset(size.width - 1f, size.height),
                        strokeWidth = 1f
                    )
                }
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With the title bar hidden, a 20 dp gap is inserted before the first button instead.
            if (hideTitleBar) {
                Spacer(Modifier.width(20.dp))
            }
            val onlyAerodromesButtonDescription = "Search only for aerodrome pages."
            ToolbarTooltipArea(
                onlyAerodromesButtonDescription,
            ) {
                IconToggleButton(
                    checked = vms.value.selectOnlyAerodromePages,
                    onCheckedChange = { selected ->
                        viewModel.setSelectOnlyAerodromePages(selected)
                    },
                    modifier = Modifier.padding(start = 6.dp),
                    enabled = vms.value.isNotBusy
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.flight_takeoff),
                        contentDescription = onlyAerodromesButtonDescription,
                        tint = if (vms.value.selectOnlyAerodromePages) {
                            secondaryLightColor
                        } else {
                            // buttonTint(true) always returns primaryUltraLightColor, so this is
                            // the unchecked colour; checked uses secondaryLightColor.
                            buttonTint(true)
                        }
                    )
                }
            }
            // Weight 1 lets the search area take all toolbar width left over by the fixed-size
            // toggle buttons.
            ToolbarTooltipArea(
                "Search in chapter and page headlines."
                , Modifier.weight(1f)
            ) {
                SearchView(
                    stylingHints,
                    vms,
                    shape,
                    selectedText,
                    viewModel,
                    referenceSelections,
                    maxNumSuggestions,
                    valid,
                    selectionPopupExpanded
                )
            }
            // The georeference filter toggle is composed only when the state enables the filter
            // option.
            if (vms.value.showFilterOption) {
                val filterButtonDescription = "Show only pages with outdated georeference."
                ToolbarTooltipArea(
                    filterButtonDescription,
                ) {
                    IconToggleButton(
                        checked = vms.value.showOnlyPagesWithOutdatedGeoRef,
                        onCheckedChange = { bool -> viewModel.setShowOnlyPagesWithOutdatedGeoRef(bool) },
                        modifier = Modifier.padding(end = 6.dp),
                        enabled = vms.value.isNotBusy
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.filter_alt),
                            contentDescription = filterButtonDescription,
                            tint = if (vms.value.showOnlyPagesWithOutdatedGeoRef) {
                                secondaryLightColor
                            } else {
                                buttonTint(true)
                            }
                        )
                    }
                }
            }
        }
        // The tree content fills whatever height remains below the toolbar.
        Row(modifier = Modifier.fillMaxSize()) {
            AIPTreeContentView(viewModel)
        }
        // Popup is positioned relative to this Column's top-left corner, so together with the
        // offset above it opens directly under the toolbar.
        ReferenceSuggestions(
            selectionPopupOffset,
            selectionPopupExpanded,
            shape,
            viewModel,
            suggestions,
            maxNumSuggestions,
            selectedText,
            valid
        )
    }
}

@Composable
private fun SearchView(
    stylingHints: StylingHints,
    vms: State<AIPTreeViewModelState>,
    shape: RoundedCornerShape,
    selectedText: MutableState<TextFieldValue>,
    viewModel: AIPTreeViewModel,
    referenceSelections: MutableState<List<AIPReference>>,
    maxNumSuggestions: Int,
    valid: MutableState<Boolean>,
    selectionPopupExpanded: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Sizes derive from the nav bar height, e.g. navBarSize 48 gives a field height of 36, font
    // size 18 and icon size 22.
    val textFieldPadding = 6
    val textFieldHeight = stylingHints.navBarSize - 2 * textFieldPadding
    val fontSize = textFieldHeight / 2
    val iconSize = fontSize + 4

    val focusManager = LocalFocusManager.current
    // Runs again on each change of the current selection and drops focus from the search field,
    // whether the selection came from the field, the popup or the tree.
    LaunchedEffect(vms.value.selection) {
        focusManager.clearFocus()
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .height(stylingHints.navBarSize.dp)
                .padding(textFieldPadding.dp)
                .clip(shape)
                .background(primaryUltraLightColor),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clear button is shown only when the field value differs from an empty
                // TextFieldValue.
                val hasText = selectedText.value != TextFieldValue("")

                Icon(
                    painter = painterResource(Res.drawable.search),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = 5.dp, end = 2.dp)
                        .size(iconSize.dp)
                )
                // Editing requires the view is enabled and not busy; the clear button below only
                // needs not busy.
                BasicTextField(
                    modifier = Modifier.weight(1f),
                    value = selectedText.value,
                    enabled = vms.value.isEnabled && vms.value.isNotBusy,
                    onValueChange = { newText ->
                        referenceSelections.value =
                            if (newText.text.isNotBlank()) {
                                // The typed text is wrapped in percent signs on both sides, e.g.
                                // "EDDF" becomes "%EDDF%", and at most maxNumSuggestions
                                // references are requested; blank input skips the query and
                                // empties the list.
                                viewModel.getReferencesForPattern("%${newText.text}%", maxNumSuggestions)
                            } else {
                                emptyList()
                            }
                        if (referenceSelections.value.size == 1) { // if there's exactly one result, then select it
                            // The match is selected and the field is reset, so the typed text is
                            // not kept after an automatic selection.
                            viewModel.select(referenceSelections.value[0])
                            selectedText.value = TextFieldValue()
                            valid.value = true
                            selectionPopupExpanded.value = false
                        } else {
                            // With zero or several matches the typed text stays in the field and
                            // the entry is marked not valid.
                            selectedText.value = newText
                            valid.value = false
                        }
                        selectionPopupExpanded.value = (referenceSelections.value.size > 1)
                    },
                    textStyle = LocalTextStyle.current.copy(
                        color = primaryDarkColor,
                        fontSize = fontSize.sp,
                        textAlign = TextAlign.Left
                    ),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { focusManager.clearFocus() }
                    ),
                    singleLine = true,
                )
                if (hasText) {
                    // Clearing resets text and popup but leaves referenceSelections as it was; the
                    // next edit replaces it.
                    IconButton(
                        onClick = {
                            selectedText.value = TextFieldValue()
                            valid.value = false
                            selectionPopupExpanded.value = false
                        },
                        modifier = Modifier
                            .padding(start = 2.dp, end = 5.dp)
                            .size(iconSize.dp),
                        enabled = vms.value.isNotBusy
                    ) {
                        // White close icon drawn on the light field background.
                        Icon(
                            Icons.Default.Close, "",
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ReferenceSuggestions(
    selectionPopupOffset: IntOffset,
    selectionPopupExpanded: MutableState<Boolean>,
    shape: RoundedCornerShape,
    viewModel: AIPTreeViewModel,
    suggestions: State<List<String>>,
    maxNumSuggestions: Int,
    selectedText: MutableState<TextFieldValue>,
    valid: MutableState<Boolean>,
) {
    // The popup is composed only while the flag is set, and a dismiss request, such as a click
    // outside it, clears that flag.
    if (selectionPopupExpanded.value) {
        Popup(
            alignment = Alignment.TopStart,
            offset = selectionPopupOffset,
            onDismissRequest = { selectionPopupExpanded.value = false }
        ) {
            // The suggestion box has a fixed 400 by 300 dp size regardless of how many entries it
            // lists.
            Box(
                modifier = Modifier
                    .height(300.dp)
                    .width(400.dp)
                    .padding(5.dp)
                    .clip(shape)
                    .border(1.dp, primaryDarkColor, shape)
                    .background(primaryUltraLightColor)
            ) {
                // The list state is shared with the scrollbar below so both track the same scroll
                // position.
                val lazyListState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = lazyListState
                ) {
                    // The last index is the smaller of the list end and the cap, e.g. 3 titles
                    // give 0..2 and 80 titles give 0..49; an empty list gives 0..-1, which adds no
                    // rows.
                    for (index in 0..min(suggestions.value.size - 1, maxNumSuggestions - 1)) {
                        val suggestion = suggestions.value[index]
                        item {
                            Text(
                                text = suggestion,
                                modifier = Modifier
                                    .padding(5.dp)
                                    .clickable {
                                        // Selection is made from the displayed title string, not
                                        // from the AIPReference it was derived from.
                                        viewModel.selectFirstMatch(suggestion)
                                        selectedText.value = TextFieldValue("")
                                        selectionPopupExpanded.value = false
                                        valid.value = true
                                    }
                            )
                        }
                    }
                    // The ellipsis row appears once the list holds at least maxNumSuggestions
                    // titles, e.g. 50 or more when the cap is 50.
                    if (suggestions.value.size > (maxNumSuggestions - 1)) {
                        item {
                            Text(text = "...")
                        }
                    }
                }
                // The scrollbar is overlaid on the box's right edge for the full height rather
                // than taking layout space from the list.
                LazyColumnScrollbar(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                    listState = lazyListState
                )
            }
        }
    }
}

/**
 * Chooses the toolbar icon tint: the ultra-light primary colour when enabled, otherwise the
 * extra-light one.
 */
internal fun buttonTint(enabled: Boolean): Color {
    return if (enabled)
        primaryUltraLightColor
    else
        primaryExtraLightColor
}
