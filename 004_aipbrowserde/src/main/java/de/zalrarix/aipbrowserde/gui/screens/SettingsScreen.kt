/*
 * Renders the settings screen inside ScreenFrame as a centered row of one or two scrollable
 * columns of rounded cards, with a version line below and an optional popup overlay on top. It
 * reads AppModel and AIPModel state through collectAsState, so a change to the primary device or
 * developer mode recomposes the screen. The radio selections write back through setPrimaryDevice
 * and setDeveloperMode, and the new state then flows back in. MasterModel flags decide whether the
 * IFR card, the expert card and the whole second column exist. The overlay appears while activity
 * progress is shown or AIP messages are pending, and it receives the shared mutable states so it
 * can change them.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.Config
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.core.progress.ProgressReporter
import de.zalrarix.core.store.KeyValueStore
import org.koin.compose.koinInject

@Composable
fun SettingsScreen(onNavSelection: (ScreenSelector) -> Unit) {
    // Each dependency is resolved from the Koin container on composition, so these must be
    // registered before this screen is shown.
    val appModel = koinInject<AppModel>()
    val masterModel = koinInject<MasterModel>()
    val aipModel = koinInject<AIPModel>()
    val keyValueStore = koinInject<KeyValueStore>()

    // The by-delegate reads the collected StateFlow value, so every new emission from either model
    // recomposes this function with fresh state.
    val appModelState by appModel.appModelState.collectAsState()
    val aipModelState by aipModel.aipModelState.collectAsState()

    val primaryDevice = appModelState.primaryDevice
    // Keyed on primaryDevice, the styling hints are rebuilt only when the input device changes;
    // TOUCH passes true, and every other device passes false.
    val hints = remember(primaryDevice) { stylingHints(appModelState.primaryDevice == PrimaryDevice.TOUCH) }

    // Keyed on hints, so a device switch that changes cornerSize also rebuilds the card shape.
    val roundedCornerShape = remember(hints) { RoundedCornerShape(hints.cornerSize.dp) }
    // The fixed dialog size, column width and card padding are remembered once and never change
    // for the life of this composition.
    val overlayDlgSize = remember { DpSize(700.dp, 450.dp) }
    val colWidth = remember { 500.dp }
    val boxPadding =  remember { PaddingValues(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 5.dp) }
    var reporter = remember { null as ProgressReporter? }

    // These three states are hoisted here and handed to settingsOverlay, which is how the overlay
    // and this screen share progress status and messages.
    val showActivityProgress = remember { mutableStateOf(false) }
    val activityProgress = remember { mutableStateOf(null as ActivityProgress?) }
    val activityMessage = remember { mutableStateOf("") }

    val defaultButtonPadding = hints.defaultButtonPadding
    val defaultVSpacerDp = if (appModelState.primaryDevice == PrimaryDevice.TOUCH) 20.dp else 10.dp

    // The state object is recreated whenever the progress flag or the message list changes, so its
    // value always follows those two inputs; for example, progress false with one pending message
    // gives true, and progress false with no messages gives false.
    val showPopupOverlay = remember(showActivityProgress.value, aipModelState.messages) {
        mutableStateOf(
            showActivityProgress.value ||
                    aipModelState.messages.isNotEmpty()
        )
    }

    // Used for every card label and the version line: 12sp centered text in the dark primary
    // color.
    val descTextStyle = MaterialTheme.typography.body2.copy(
        color = primaryDarkColor,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp,
    )

    val cntrlTextStyle = MaterialTheme.typography.body2.copy(
        color = primaryDarkColor,
        fontSize = 14.sp,
        lineHeight = 16.sp,
    )

    // The frame is told this is SETTINGS_SCREEN and receives the navigation callback, which this
    // screen only passes through.
    ScreenFrame(

        screen = Screen.SETTINGS_SCREEN,
        onNavSelection = onNavSelection

    ) {

        Column(

            horizontalAlignment = Alignment.CenterHorizontally

        ) {

            // weight(1f) gives this row all height left in the column after the version row, which
            // keeps the version text pinned at the bottom.
            Row(

                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top

            ) {

                // Left side spacer
                Spacer(modifier = Modifier.weight(0.5f))

                // Main settings column
                LazyColumn(

                    modifier = Modifier
                        .width(colWidth)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start

                ) {

                    item {
                        Section("General")
                    }

                    // The item is added inside the LazyColumn builder, so the IFR card exists only
                    // when MasterModel reports support; otherwise the list goes straight to the
                    // Data card.
                    if (masterModel.supportIFR) {
                        item {
                            Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(boxPadding)) {
                                    Text(text = "IFR", style = descTextStyle)
                                }
                            }
                        }
                    }

                    item {
                        Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(boxPadding)) {
                                Text(text = "Data", style = descTextStyle)
                            }
                        }
                    }

                    item {
                        Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(boxPadding)) {
                                Text(text = "Data updates", style = descTextStyle)
                            }
                        }
                    }

                    item {
                        Section("Display")
                    }

                    // The same supportExpertFunctions flag also controls the second column further
                    // down.
                    if (masterModel.supportExpertFunctions) {
                        item {
                            Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(boxPadding)) {
                                    Text(text = "Expert functions", style = descTextStyle)
                                }
                            }
                        }
                    }

                    item {
                        Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(boxPadding)) {
                                Text(text = "Primary input device", style = descTextStyle)
                                // The selected button is taken from the enum ordinal, and the
                                // callback maps the clicked index back through the same entries
                                // list; clicking the second button passes 1, which selects
                                // entries[1]. The order of entries and of the buttons is therefore
                                // the same.
                                Selection(
                                    options = PrimaryDevice.entries,
                                    index = appModelState.primaryDevice.ordinal,
                                    buttonPadding = defaultButtonPadding
                                ) { appModel.setPrimaryDevice(PrimaryDevice.entries[it]) }
                            }
                        }
                    }

                    item {
                        Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(boxPadding)) {
                                Text(text = "Stored data", style = descTextStyle)
                            }
                        }
                    }

                } // main column

                // Conditional second column for expert functions
                if (masterModel.supportExpertFunctions) {

                    Spacer(Modifier.width(20.dp))

                    // With both columns shown the content is 500 + 20 + 500 = 1020dp wide, and the
                    // two 0.5-weight spacers share the remaining width equally, which centers the
                    // columns.
                    LazyColumn(

                        modifier = Modifier
                            .width(colWidth)
                            .fillMaxHeight(),
                        contentPadding = PaddingValues(vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start

                    ) {

                        item {
                            Section("Expert functions")
                        }

                        item {
                            Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(boxPadding)) {
                                    Text(text = "Developer mode", style = descTextStyle)
                                    // Off maps to index 0 and On to index 1, so developerMode true
                                    // shows On selected, and clicking On passes 1, giving
                                    // setDeveloperMode(true).
                                    Selection(
                                        options = listOf("Off", "On"),
                                        index = if (aipModelState.developerMode) 1 else 0,
                                        buttonPadding = defaultButtonPadding
                                    ) { aipModel.setDeveloperMode(it == 1) }
                                }
                            }
                        }

                        // Developer items are only shown in developer mode
                        if (aipModelState.developerMode) {

                            // Because this check reads aipModelState, toggling developer mode
                            // recomposes the column and adds or removes these four cards.
                            item {
                                Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.padding(boxPadding)) {
                                        Text(text = "Data source", style = descTextStyle)
                                    }
                                }
                            }

                            item {
                                Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.padding(boxPadding)) {
                                        Text(text = "Data import", style = descTextStyle)
                                    }
                                }
                            }

                            item {
                                Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.padding(boxPadding)) {
                                        Text(text = "Data reset", style = descTextStyle)
                                    }
                                }
                            }

                            item {
                                Surface(shape = roundedCornerShape, modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.padding(boxPadding)) {
                                        Text(text = "Data export", style = descTextStyle)
                                    }
                                }
                            }

                        } // if

                    } // expert column

                } // if

                // Right side
                Spacer(modifier = Modifier.weight(0.5f))

            } // content row (for flex weight)

            // Version text at the bottom
            Row(

                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top

            ) {

                // Compose version string using the extension
                val appVersionString = remember {

                    // remember has no keys, so this runs once per composition and reads the
                    // StateFlow value directly; a config that changes later does not update the
                    // text, and a null config at this point throws from the !! operator.
                    val cfg = appModel.appModelState.value.config!!
                    val version = cfg.toStyledVersionString()

                    // The string wrapped in em tags is passed to parseTaggedText, and its result
                    // is what gets cached and displayed.
                    version.parseTaggedText()

                }

                // Display version string
                Text(

                    text = appVersionString,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start,
                    style = descTextStyle

                )

            }

        } // super-main column

        // The overlay is drawn after the main column inside the frame, so when shown it is placed
        // above the settings content.
        if(showPopupOverlay.value)
        {
            PopupOverlay(size = overlayDlgSize) {
                // The MutableState objects themselves are passed rather than their values, so the
                // overlay can write to them; clearing showActivityProgress changes a key above,
                // and the overlay then closes once no AIP messages remain.
                settingsOverlay(
                    aip = aipModelState,
                    aipModel = aipModel,
                    showActivityProgress = showActivityProgress,
                    activityMessage = activityMessage,
                    activityProgress = activityProgress
                )
            } // PopupOverlay
        } // if

    } // screen frame

} // Settings screen

/**
 * The selection is stateless: which button is checked comes only from index, and a click only
 * reports its position through onOptionSelected. The button changes only after the caller passes a
 * new index. An index outside the list checks no button, and an empty list renders nothing.
 */
@Composable
private fun Selection(

    options: List<Any>,
    index: Int,
    buttonPadding: Dp,
    onOptionSelected: (Int) -> Unit

) {

    options.forEachIndexed { idx, _ ->
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is the option's toString, so enum options show their name unless the enum
            // overrides toString.
            Text(
                text = options[idx].toString(),
                color = primaryDarkColor,
                fontSize = 14.sp,
            )
            // The padding from the styling hints applies to the radio button only, which gives
            // touch layouts a larger tap area when the hints provide one.
            RadioButton(
                selected = idx == index,
                onClick = { onOptionSelected(idx) },
                modifier = Modifier.padding(buttonPadding)
            )
        }
    }

}

/**
 * Draws a bold 18sp header, centered across the full column width, in the theme's primary color,
 * which separates groups of cards.
 */
@Composable
private fun Section(title: String) {

    Row(

        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top

    ) {
        Text(
            text = title,
            color = MaterialTheme.colors.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

}

// Version line with <em> tags for parseTaggedText
private fun Config.toStyledVersionString(): String =
    "<em>" + release.appname + " - Version: " + release.version + "-" + release.build + " - " + release.copyright + "</em>"
