/*
 * Renders the main browsing screen. Once app data is loaded, it shows an aerodrome picker and a
 * visual-points page in a split view; if the software is too old, it shows a large notice instead.
 * A popup overlay shows at most one message at a time, in this priority order: update-required
 * notice, terms of use, data update message, then messages queued by the AIP model. State comes
 * from the injected AppModel and AIPModel flows, so any change there recomposes the screen.
 * Accepting the terms calls aipModel.initialize.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.gui.views.aip.handleDirectionKeyEvent
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.compose.splitview.VerticalSplitView
import org.koin.compose.koinInject

/**
 * Top-level snapshot state rather than remember, so acceptance persists across leaving and
 * re-entering this screen for as long as the process runs.
 */
private var showLegalContract: Boolean by mutableStateOf(true)

@Composable
fun BrowserScreen(onNavSelection: (ScreenSelector) -> Unit) {
    val appModel = koinInject<AppModel>()
    val aipModel = koinInject<AIPModel>()
    val appModelState by appModel.appModelState.collectAsState()
    val aipState by aipModel.aipModelState.collectAsState()
    val primaryDevice = appModelState.primaryDevice
    // The argument is true only for touch devices; the result later sets the split view's touch
    // optimization.
    val hints = remember(primaryDevice) { stylingHints(primaryDevice == PrimaryDevice.TOUCH) }
    val overlaySize = remember { DpSize(700.dp, 520.dp) }
    // Keyed on the flag, so a dismissed notice stays hidden until softwareUpdateNeeded changes and
    // this block reruns with the new value.
    var showSoftwareUpdateNeeded by remember(appModelState.softwareUpdateNeeded) {
        mutableStateOf(appModelState.softwareUpdateNeeded) }
    // Keyed on the message object, so a new updateMessage reopens the popup even after an earlier
    // one was dismissed; a null message yields false.
    var showUpdateMessage by remember(appModelState.updateMessage) {
        mutableStateOf(appModelState.updateMessage != null) }
    // The update notice shows regardless of data, but every other popup needs loaded app data and
    // no pending update. For example, if appData is null and showLegalContract is true, the result
    // is false, so the terms wait until data arrives.
    val showPopupOverlay by remember(showSoftwareUpdateNeeded, showLegalContract, showUpdateMessage,
                            aipState.messages, appModelState) {
        mutableStateOf(showSoftwareUpdateNeeded || ((showLegalContract || showUpdateMessage ||
            aipState.messages.isNotEmpty()) && appModelState.appData != null && !appModelState.softwareUpdateNeeded)) }

    ScreenFrame(Screen.BROWSER_SCREEN, onNavSelection) {
        // Request focus so that the key handler receives direction key events.
        val focusRequester = remember { FocusRequester() }
        // Tracks whether the box or a child holds focus; it drives the request below.
        var hasFocus by remember { mutableStateOf(false) }
        // While unfocused, this effect enters composition and requests focus once. If focus is
        // lost later, the branch re-enters composition and launches a fresh request.
        if (!hasFocus) {
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        }

        // The requester and focus listener sit before focusable so they attach to this focus
        // target; key events reach handleDirectionKeyEvent while the box or a child is focused.
        Box(modifier = Modifier.fillMaxSize()
                .focusRequester(focusRequester)
                .onFocusChanged { hasFocus = it.hasFocus }
                .focusable()
                .onKeyEvent { handleDirectionKeyEvent(it) }, contentAlignment = Alignment.TopStart) {
            // The update check wins over loaded data; with neither, the box stays empty.
            if (appModelState.softwareUpdateNeeded) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "Software update needed!",
                        style = TextStyle(
                            color = Color.LightGray,
                            fontSize = 32.sp,
                            textAlign = TextAlign.Center
                        ))
                }
            } else if (appModelState.appData != null) {
                // The first pane, the picker, starts with a 0.3 split ratio.
                VerticalSplitView(100.dp, 100.dp,
                    { AerodromePicker(Modifier) },
                    { VisPointsPage() },
                    splitRatio = 0.3f,
                    scrollBarBackgroundColor = primaryLightColor,
                    scrollBarColor = primaryDarkColor,
                    scrollBarGripperColor = primaryColor,
                    optimizeForTouchDevices = hints.optimizeForTouchDevice)
            }
        }
    }

    // The branches follow the same priority as showPopupOverlay, and only the first true one
    // renders, so dismissing it reveals the next pending popup.
    if (showPopupOverlay) {
        PopupOverlay(overlaySize) {
            if (showSoftwareUpdateNeeded) {
                val config = appModelState.config
                // Formats as version_build, so version 2.1 with build 5 reads "2.1_5", and "???"
                // appears when config is missing.
                val version = if (config != null) "${config.release.version}_${config.release.build}" else "???"
                val minVersion = appModelState.appData?.let {
                    "${it.minSoftwareVersion.version}_${it.minSoftwareVersion.build}"} ?: "???"
                val message = """
                    <h1>Software update needed!</h1><br>
                    <br>
                    A new version of the <b>AIP Browser DE</b> software is available.
                    You still use version $version but you should use version $minVersion or higher.<br>
                    <br>
                    Please update the software immediately because your current version is incompatible with the latest data model!<br>
                    <br>
                    1. Download the latest version of the software for your system via this link.<br>
                    <url>https://downloads.example/products/AIPBrowserDE/help/AIPBrowserDE.html#_installation</url><br>
                    2. Close the application if it is still running.<br>
                    3. Install the new version of the software via the downloaded installer<br>
                    4. Start the software again.<br>
                    <br>
                    Thank you.
                    """
                // Dismissal is local; the overlay then closes unless another condition is still
                // pending.
                MessageScreen(listOf(message)) { showSoftwareUpdateNeeded = false }
            } else if (showLegalContract) {
                // Reads the latest config from the flow to build the terms text shown with an
                // accept button.
                val config = appModel.appModelState.collectAsState().value.config
                MessageScreen(config!!.toStyledMessages(), {
                            // Clearing the file-level flag hides the terms for the rest of the
                            // process, and only then is the AIP model initialized with acceptance.
                            showLegalContract = false
                            aipModel.initialize(userHasAcceptedLegalContract = true)
                        },
                         hasBottomButton = true,
                         bottomButtonText = "Accept terms of use",
                         textAlign = TextAlign.Center,
                         contentPadding = PaddingValues(start = 30.dp, top = 30.dp, end = 30.dp, bottom = 0.dp))
            } else if (showUpdateMessage) {
                // Closing this message only hides it until a different updateMessage arrives.
                MessageScreen(appModelState.updateMessage!!.toStyledMessages()) { showUpdateMessage = false }
            } else if (aipState.messages.isNotEmpty()) {
                // Clearing the model's messages empties the list, which makes isNotEmpty false on
                // recomposition and closes this popup.
                MessageScreen(aipState.messages.toStyledMessages()) { aipModel.clearMessages() }
            }
        }
    }
}
