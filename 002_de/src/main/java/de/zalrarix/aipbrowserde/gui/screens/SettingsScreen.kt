package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.readOnlyColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.core.store.KeyValueStore

import org.koin.compose.koinInject

@Composable
fun SettingsScreen(
    onNavSelection: (value: ScreenSelector) -> Unit
) {
    val appModel = koinInject<AppModel>()
    val masterModel = koinInject<MasterModel>()
    val aipModel = koinInject<AIPModel>()
    val featureIOValueStore = koinInject<KeyValueStore>()

    // Each new app state emitted by the flow recomposes the screen.
    val appModelState by appModel.appModelState.collectAsState()

    val aipState by aipModel.aipModelState.collectAsState()

    // Styling hints are rebuilt only when the primary device changes. Touch devices get the touch
    // variant.
    val stylingHints = remember(appModelState.primaryDevice) { stylingHints(appModelState.primaryDevice == PrimaryDevice.TOUCH) }

    val dialogShape = remember { RoundedCornerShape(stylingHints.cornerSize.dp) }
    val popupParentMaxSize = remember { DpSize(700.dp, 450.dp) }
    val columnWidth = remember { 500.dp }

    val textFieldBoxPadding = remember { PaddingValues(10.dp, 10.dp, 10.dp, 5.dp) }

    // These holders survive recomposition and are handed down unwrapped, so the settings content
    // can update progress and messages in place.
    val progress = remember { mutableStateOf<Float?>(null) }
    val showActivityProgress = remember { mutableStateOf<Boolean>(false) }
    val activityProgress = remember { mutableStateOf<Float?>(null) }
    val activityMessage = remember { mutableStateOf("") }

    val dialogPadding = stylingHints.defaultButtonPadding

    // Touch devices get double the footer spacing, 20 dp instead of 10 dp.
    val footlineSpaceHeight = if (appModelState.primaryDevice == PrimaryDevice.TOUCH) 20.dp else 10.dp

    // Reading the value here recomposes this screen on each change, and that change re-keys the
    // popup state below. A popup closed by setting it false stays closed only until the activity
    // flag or the message list changes.
    val showActivity = showActivityProgress.value

    // The popup overlay is shown while an activity runs or messages are pending.
    val showMessagesPopup = remember(showActivity, aipState.messages) { mutableStateOf(showActivity || aipState.messages.isNotEmpty() ) }

    // Description text is smaller and centered. Control and read-only text share one size but
    // differ in color.
    val descTextStyl = MaterialTheme.typography.body2.copy(color = primaryDarkColor, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
    val cntrlTextStyl = MaterialTheme.typography.body2.copy(color = primaryDarkColor, fontSize = 14.sp, lineHeight = 16.sp)
    val readOnlyTextStyl = MaterialTheme.typography.body2.copy(color = readOnlyColor, fontSize = 14.sp, lineHeight = 16.sp)

    ScreenFrame(Screen.SETTINGS_SCREEN, onNavSelection, null) {
        settingsScreenLambda22(popupParentMaxSize, columnWidth, masterModel, descTextStyl, dialogPadding, cntrlTextStyl, footlineSpaceHeight, aipModel, aipState, readOnlyTextStyl, appModelState, appModel, featureIOValueStore, dialogShape, textFieldBoxPadding, activityProgress, activityMessage, showActivityProgress, progress, showMessagesPopup)
    }
}
