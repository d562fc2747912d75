/*
 * Renders the main browser screen from the application and AIP model state flows, which are
 * collected as Compose state. It shows either a notice that a software update is needed or, once
 * app data is loaded, a resizable split of the AIP tree and page views. That content sits in a
 * focusable box that sends key events to the direction-key handler. On top it may draw one popup
 * overlay, picked in priority order: the update-needed message, the terms of use, a pending update
 * message, then AIP model messages. Dismissing each one clears a flag or the model's messages, so
 * the next recomposition moves on to the next overlay or hides it.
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
import de.zalrarix.aipbrowserde.gui.views.aip.AIPPageView
import de.zalrarix.aipbrowserde.gui.views.aip.AIPTreeView
import de.zalrarix.aipbrowserde.gui.views.aip.handleDirectionKeyEvent
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.compose.splitview.VerticalSplitView
import org.koin.compose.koinInject

/**
 * File-level snapshot state rather than remembered state, so accepted terms stay accepted when
 * this screen leaves and re-enters composition, for the life of the process. It starts true so the
 * terms come first.
 */
private var showLegalContract: Boolean by mutableStateOf(true)

@Composable
fun BrowserScreen(onNavSelection: (ScreenSelector) -> Unit) {
    // Import all current application data management objects
    val appModel = koinInject<AppModel>()
    val aipModel = koinInject<AIPModel>()
    val appModelState by appModel.appModelState.collectAsState()
    val aipModelState by aipModel.aipModelState.collectAsState()

    // Recomputed only when the primary device changes; the result decides whether the split view
    // handles touch drags.
    val optimizeForTouchDevice = remember(appModelState.primaryDevice) {
        stylingHints(appModelState.primaryDevice == PrimaryDevice.TOUCH).optimizeForTouchDevice
    }

    val screenSizeForOverlays = remember { DpSize(700.dp, 520.dp) }

    // Keyed on the state value, so a change of softwareUpdateNeeded resets this local flag.
    // Likewise, any new updateMessage re-arms the flag below after an earlier dismissal.
    var showSoftwareUpdateNeededMessage by remember(appModelState.softwareUpdateNeeded) { mutableStateOf(appModelState.softwareUpdateNeeded) }
    var showUpdateMessage by remember(appModelState.updateMessage) { mutableStateOf(appModelState.updateMessage != null) }

    // Because && binds tighter than ||, the update-needed message shows even without app data. The
    // other three sources need app data loaded and no update needed. Example: terms pending with
    // appData null gives false; once appData arrives, the changed appModelState key makes the
    // value true.
    var showOverlay by remember(showSoftwareUpdateNeededMessage, showLegalContract, showUpdateMessage, aipModelState.messages, appModelState) {
        mutableStateOf(
            showSoftwareUpdateNeededMessage || (showLegalContract || showUpdateMessage || aipModelState.messages.isNotEmpty()) && appModelState.appData != null && !appModelState.softwareUpdateNeeded
        )
    }

    ScreenFrame(Screen.BROWSER_SCREEN, onNavSelection, null) {

        // Both values live inside the frame content, so they are kept only while that content
        // stays composed.
        val focusRequester = remember { FocusRequester() }
        var hasFocus by remember { mutableStateOf(false) }

        // Request the keyboard focus so that the direction keys get handled
        if (!hasFocus) {
            // Keyed on Unit, the effect runs once each time this branch enters composition. Losing
            // focus sets hasFocus false, the branch comes back and focus is requested again;
            // gaining focus drops the branch and cancels the effect.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        }

        // focusRequester and onFocusChanged come before focusable so that they attach to, and
        // observe, this box's own focus target; without focus the key handler would get no events.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onFocusChanged { hasFocus = it.hasFocus }
                .focusable()
                .onKeyEvent(::handleDirectionKeyEvent)
        ) {

            // Show the main application UI only if the software update is not needed
            if (appModelState.softwareUpdateNeeded) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Software update needed!",
                        style = TextStyle(
                            color = Color.LightGray,
                            fontSize = 32.sp,
                            textAlign = TextAlign.Center,
                        )
                    )
                }
            } else {

                // Only show split view if app data is already loaded
                appModelState.appData?.also {

                    // Both panes keep at least 100 dp, and the tree starts at 30 percent of the
                    // width.
                    VerticalSplitView(
                        minWidth1 = 100.dp,
                        minWidth2 = 100.dp,
                        content1 = { AIPTreeView() },
                        content2 = { AIPPageView() },
                        initialSplitPosition = 0.3f,
                        startColor = primaryLightColor,
                        middleColor = primaryDarkColor,
                        endColor = primaryColor,
                        handleTouchEvents = optimizeForTouchDevice
                    )
                }
            }
        }
    }

    // Overlay message screen
    if (showOverlay) {
        // Only one MessageScreen is shown at a time. Accepting the terms clears the file-level
        // flag and then calls aipModel.initialize(true). That screen reads config straight from
        // the state flow and asserts that it is non-null.
        PopupOverlay(screenSizeForOverlays) {

            // Is a software update needed and the message not already displayed?
            if (showSoftwareUpdateNeededMessage) {

                // Versions are formatted as version_build, for example version 2 and build 15 give
                // "2_15". The text falls back to "???" while config or app data is missing.
                val currentVersion = appModelState.config?.let { "${it.release.version}_${it.release.build}" } ?: "???"
                val requiredVersion = appModelState.appData?.let { "${it.minSoftwareVersion.version}_${it.minSoftwareVersion.build}" } ?: "???"
                // A one-element list of markup that is handed to MessageScreen unchanged, with
                // both version strings interpolated.
                val message = listOf("""
                    <h1>Software update needed!</h1><br>
                    <br>
                    A new version of the <b>AIP Browser DE</b> software is available.
                    You still use version $currentVersion but you should use version $requiredVersion or higher.<br>
                    <br>
                    Please update the software immediately because your current version is incompatible with the latest data model!<br>
                    <br>
                    1. Download the latest version of the software for your system via this link.<br>
                    <url>https://software-vendor.example/products/AIPBrowserDE/help/AIPBrowserDE.html#_installation</url><br>
                    2. Close the application if it is still running.<br>
                    3. Install the new version of the software via the downloaded installer<br>
                    4. Start the software again.<br>
                    <br>
                    Thank you.
                    """)

                // Clearing the flag changes a key of showOverlay, so the next recomposition falls
                // through to the terms or hides the overlay.
                MessageScreen(styledMessages = message, onFinish = { showSoftwareUpdateNeededMessage = false })

            } else if (showLegalContract) {

                // Is a legal contract needs to be shown and accepted?
                MessageScreen(
                    styledMessages = toStyledMessages(appModel.appModelState.collectAsState().value.config!!),
                    onFinish = {
                        showLegalContract = false
                        aipModel.initialize(true)
                    },
                    onFinishButtonText = "Accept terms of use",
                    textAlign = TextAlign.Center,
                    paddingValues = PaddingValues(start = 30.dp, top = 30.dp, end = 30.dp, bottom = 0.dp)
                )
            } else {

                // Is an update message available and not already displayed?
                if (showUpdateMessage) {
                    // The assertion relies on the flag: it is remembered with updateMessage as key
                    // and is true only when that message was non-null.
                    MessageScreen(
                        styledMessages = toStyledMessages(appModelState.updateMessage!!),
                        onFinish = { showUpdateMessage = false }
                    )

                } else {

                    // Show aipModel messages if available
                    if (aipModelState.messages.isNotEmpty()) {
                        // Clearing the messages empties the list, which is a key of showOverlay,
                        // so the overlay closes unless another source is still pending.
                        MessageScreen(
                            styledMessages = toStyledMessages(aipModelState.messages),
                            onFinish = { aipModel.clearMessages() }
                        )
                    }
                }
            }
        }
    }
}
