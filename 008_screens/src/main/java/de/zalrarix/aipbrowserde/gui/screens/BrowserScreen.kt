/*
 * Builds the browser screen inside the common screen frame: a focusable full-size box whose key
 * events go to BrowserShortcutHandler, split vertically between VerticalSplitContent above and
 * AisRuleArea below. While the box lacks focus, focus is requested so shortcuts work without a
 * click. When the state asks for a popup, the overlay shows the terms of use first, otherwise an
 * update message, otherwise the aip messages.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryLightColor
import de.zalrarix.compose.splitview.VerticalSplitView

import kotlinx.coroutines.CoroutineScope

/**
 * Top-level Compose state, so accepting the terms persists across recompositions of this screen,
 * and flipping it to false recomposes the popup.
 */
private var showLegalContract by mutableStateOf(true)

@Composable
fun BrowserScreen(onNavSelection: (ScreenSelector) -> Unit) {
  val browserScreenState = BrowserScreenState()

  ScreenFrame(
    screen = Screen.BROWSER_SCREEN,
    onNavSelection = onNavSelection,
    null,
  ) {
    val focusRequester = remember { FocusRequester() }
    // Tracks whether the box holds focus and decides below whether a focus request is launched.
    val focusState = remember { mutableStateOf(false) }

    // Request the focus as long as the screen does not hold it
    if (!focusState.value) {
      // The Unit key runs the request once per entry of this branch; losing focus re-enters the
      // branch and launches a fresh request.
      LaunchedEffect(Unit, block = remember<suspend CoroutineScope.() -> Unit> { { focusRequester.requestFocus() } })
    }

    // focusRequester precedes focusable so the requester attaches to this focus target, and
    // onKeyEvent only sees keys while the box is focused.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .focusRequester(focusRequester)
        .onFocusChanged(remember { { focusState.value = it.isFocused } })
        .focusable()
        .onKeyEvent { BrowserShortcutHandler(browserScreenState, event = it) },
      contentAlignment = Alignment.TopStart
    ) {
      // The upper pane starts at 30% of the height, each pane at least 100 dp; Page Up/Down works
      // only when touch optimization is set.
      VerticalSplitView(
        heightMinBelow = 100.dp,
        heightMinAbove = 100.dp,
        leftContent = { VerticalSplitContent(browserScreenState) },
        rightContent = { AisRuleArea() },
        portionAbove = 0.3f,
        colorAbove = primaryLightColor,
        colorBelow = primaryDarkColor,
        colorPadding = primaryColor,
        enablePageUpDown = browserScreenState.stylingHints.optimizeForTouchDevice
      )
    }
  }

  if (browserScreenState.showPopupOverlay) {
    PopupOverlay(overlaySize = browserScreenState.overlaySize) {
      // Precedence is contract, then update message, then aip messages; only one is shown at a
      // time.
      if (showLegalContract) {
        val contractLines =
          browserScreenState.masterModel.masterModelState.value.config!!.toStyledMessages()
        MessageScreen(
          messageLines = contractLines,
          actionOnButton = {
            browserScreenState.showPopupOverlay = false
            showLegalContract = false
            browserScreenState.masterModel.setTermsAccepted()
          },
          true,
          buttonText = "Accept terms of use",
          align = TextAlign.Center,
          contentPadding = PaddingValues(start = 30.dp, top = 30.dp, end = 30.dp, bottom = 0.dp)
        )
      } else if (browserScreenState.showUpdateMessage) {
        val messageLines = browserScreenState.masterModelState.updateMessage!!.toStyledMessages()
        MessageScreen(messageLines = messageLines, actionOnButton = {
          if (!browserScreenState.settings.isVersioningAccepted) {
            browserScreenState.showUpdateMessage = false
            browserScreenState.masterModel.setLatestVersion()
          } else {
            browserScreenState.postponeUpdateMessage()
          }
        })
      } else {
        // With no messages, the overlay stays open with no content.
        if (browserScreenState.aip.messages.isNotEmpty()) {
          val messageLines = browserScreenState.aip.messages.toStyledMessages()
          MessageScreen(
            messageLines = messageLines,
            actionOnButton = { browserScreenState.switchOffMessagesPopup() })
        }
      }
    }
  }
}
