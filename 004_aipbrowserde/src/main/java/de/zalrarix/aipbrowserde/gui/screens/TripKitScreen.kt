/*
 * Builds the trip kit screen in Compose and supplies the dropdown, section title and region toggle
 * controls used to build it. TripKitScreen reads the app and AIP model states through Koin, along
 * with the view model state, and derives styling from the primary device. It then places a
 * fixed-width, centered LazyColumn of items inside ScreenFrame. The progress reporter reference,
 * progress, message and activity flag are created once here and passed down to the item
 * composables, which can write to them. The popup overlay appears while that flag is set or the
 * AIP model holds messages.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconToggleButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.isDesktop
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.arrow_drop_down
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitRegion
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitTarget
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.TripKitViewModelState
import de.zalrarix.compose.viewmodel.buildViewModel
import de.zalrarix.core.progress.ProgressReporter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject

/**
 * Renders the screen; by default the view model is built with a factory that receives a coroutine
 * scope and a callback that calls dispose on it.
 */
@Composable
fun TripKitScreen(
    onNavSelection: (ScreenSelector) -> Unit,
    viewModel: TripKitViewModel = buildViewModel(
        { scope: CoroutineScope -> TripKitViewModel(scope) },
        { vm: TripKitViewModel -> vm.dispose() }
    )
) {
    // Retrieve the models and collect their current states...
    val appModelState = koinInject<AppModel>().appModelState.collectAsState()
    // The model instance itself is kept, not just its state, because it is passed on to the item
    // composables and the popup.
    val aipModel = koinInject<AIPModel>()
    val aipModelState = aipModel.aipModelState.collectAsState()
    // The view model state decides whether the VFR item is shown and is handed to the items.
    val vmsState = viewModel.viewModelState.collectAsState()
    // Get styling hints for the currently active device only when the primary device changes...
    val stylingHints = remember(appModelState.value.primaryDevice) {
        // Touch styling is chosen only when the primary device is TOUCH; every other device value
        // gets the non-touch hints.
        stylingHints(appModelState.value.primaryDevice == PrimaryDevice.TOUCH)
    }
    // Define some sizing parameters...
    val shape = remember(stylingHints) { RoundedCornerShape(stylingHints.cornerSize.dp) }
    // These remember calls have no keys, so the sizes and padding are created once per composition
    // and kept across recompositions.
    val popupSize = remember { DpSize(700.dp, 450.dp) }
    val width = remember { 500.dp }
    val boxModifier = remember { PaddingValues(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 5.dp) }
    // Progress reporter for possible activities...
    val progressReporter = remember { Ref.ObjectRef<ProgressReporter?>() }
    // True while an activity runs; the items set it, and it feeds showOverlay.
    val activityProgress = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<ActivityProgress?>(null) }
    val message = remember { mutableStateOf("") }
    // Reading the collected state's value here makes this composable recompose whenever the AIP
    // model state emits.
    val messages = aipModelState.value.messages

    // Show the overlay if activity progress is requested or any message occurs...
    val showOverlay = remember(activityProgress.value, messages) {
        // Recomputed whenever either key changes; for example, false with an empty message list
        // gives false, while any non-empty list gives true.
        mutableStateOf(activityProgress.value || !messages.isEmpty())
    }

    // Define the style of our components...
    val buttonPadding: Dp = stylingHints.defaultButtonPadding
    // Centered 12sp text in the dark primary color, used for the item descriptions.
    val descTextStyle: TextStyle = MaterialTheme.typography.body2.copy(
        color = primaryDarkColor,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp,
    )
    // Left-aligned 14sp style, passed only to the VFR item content.
    val ctlTextStyle = MaterialTheme.typography.body2.copy(
        color = primaryDarkColor,
        fontSize = 14.sp,
        lineHeight = 16.sp,
    )

    // Set up the coroutine scope...
    val coroutineScope = rememberCoroutineScope()

    // Now show the actual screen...
    ScreenFrame(Screen.TRIPKIT_SCREEN, onNavSelection, null) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Equal 0.5 weights above and below split the free height evenly, which centers the
            // Row vertically.
            Spacer(modifier = Modifier.weight(0.5f))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Matching 0.5 weights on both sides of the 500dp list center it horizontally in
                // the remaining width.
                Spacer(modifier = Modifier.weight(0.5f))
                // The list has a fixed width and fills the height, with 20dp between items and at
                // its top and bottom.
                LazyColumn(
                    modifier = Modifier.width(width).fillMaxHeight(),
                    contentPadding = PaddingValues(top = 20.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This item is always present, whatever the variant or platform.
                    item {
                        TripKitScreenItem(
                            shape = shape,
                            itemBoxPadding = boxModifier,
                            descTextStyle = descTextStyle,
                            viewModel = viewModel,
                            buttonPadding = buttonPadding,
                            vmsDelegate = vmsState,
                            coroutineScope = coroutineScope,
                            progressReporter = progressReporter,
                            aipModel = aipModel,
                            activityProgressDelegate = progress,
                            activityMessageDelegate = message,
                            showActivityProgressDelegate = activityProgress
                        )
                    }
                    // Added only for the VFR variant; the result of TripKitItemContent is invoked
                    // with this item scope.
                    if (vmsState.value.aipVariant == AIPVariant.VFR) {
                        item {
                            TripKitItemContent(
                                shape,
                                boxModifier,
                                descTextStyle,
                                buttonPadding,
                                ctlTextStyle,
                                viewModel,
                                vmsState,
                                progressReporter,
                                aipModel,
                                progress,
                                message,
                                activityProgress
                            )(this)
                        }
                    }
                    // Added only when isDesktop reports true.
                    if (isDesktop()) {
                        item {
                            TripKitScreenItemContent(
                                shape,
                                boxModifier,
                                descTextStyle,
                                buttonPadding,
                                coroutineScope,
                                progressReporter,
                                aipModel,
                                progress,
                                message,
                                activityProgress,
                                vmsState
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.weight(0.5f))
            }
            Spacer(modifier = Modifier.weight(0.5f))
        }
        // Handle optional overlay...
        if (showOverlay.value) {
            // The popup uses the fixed 700 by 450 dp size.
            PopupOverlay(popupSize) {
                // Receives the same progress, message and flag states that the items write, so the
                // popup shows what those items report.
                popupContent(
                    aipModelState,
                    aipModel,
                    activityProgress,
                    message,
                    progress
                )
            }
        }
    }
}

/**
 * Shows the selected target's name with an arrow and opens a menu of all options; choosing one
 * reports it through the callback.
 */
@Composable
internal fun TripKitDropdown(
    shape:RoundedCornerShape,
    vmsState: State<TripKitViewModelState>,
    options: Array<TripKitTarget>,
    optionSelected: TripKitTarget,
    onOptionSelection: (TripKitTarget) -> Unit,
    buttonPadding: Dp,
) {
    // Open state is local to each dropdown, starts closed and survives recomposition through
    // remember.
    var expanded by remember { mutableStateOf(false) }
    // Padding is applied before height, so the 32dp height, clip and border all apply to the area
    // inside the padding.
    val modifier = Modifier.fillMaxWidth()
        .padding(buttonPadding)
        .height(32.dp)
        .clip(shape)
        .border(1.dp, primaryColor, shape)

    // Each click on the box flips the menu between open and closed.
    Box(
        modifier = modifier
            .clickable { expanded = !expanded },
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            modifier = Modifier.padding(start = 10.dp),
            text = optionSelected.displayName,
            fontSize = 14.sp
        )
        // Aligned to the end of the box, so the arrow sits at the right edge while the text sits
        // at the start.
        Icon(
            painter = painterResource(Res.drawable.arrow_drop_down),
            contentDescription = "contentDescription",
            modifier = Modifier.align(Alignment.CenterEnd)
        )
        // Dismissing the menu, for example by tapping outside it, only closes it and selects
        // nothing.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Every entry is enabled only while the view model state reports isNotBusy, so no
            // selection can be made during a busy phase.
            options.forEach { option ->
                DropdownMenuItem(
                    enabled = vmsState.value.isNotBusy,
                    onClick = remember(onOptionSelection, option) {
                        {
                            onOptionSelection(option)
                            // The menu closes after the callback, so it is collapsed again once a
                            // choice has been reported.
                            expanded = false
                        }
                    }
                ) {
                    Text(text = option.displayName)
                }
            }
        }
    }
}

/**
 * Displays a centered, bold 18sp title in the theme's primary color across the full width.
 */
@Composable
private fun TripKitSection(
    title: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            color = MaterialTheme.colors.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A fixed-size toggle tile for one region; the callback receives the new checked state, which is
 * the opposite of selected.
 */
@Composable
internal fun TripKitRegionItem(
    shape: RoundedCornerShape,
    vmsState: State<TripKitViewModelState>,
    region: TripKitRegion,
    selected: Boolean,
    onRegionSelection: (Boolean) -> Unit
) {
    // Background comes after the clip in the chain, so the light-gray or white fill stays inside
    // the rounded shape.
    IconToggleButton(
        checked = selected,
        onCheckedChange = onRegionSelection,
        modifier = Modifier
            .size(100.dp, 80.dp)
            .clip(shape)
            .border(1.dp, primaryColor, shape)
            .background(
                if (selected) Color.LightGray else Color.White
            ),
        enabled = vmsState.value.isNotBusy
    ) {
        Text(text = region.displayName)
    }
}
