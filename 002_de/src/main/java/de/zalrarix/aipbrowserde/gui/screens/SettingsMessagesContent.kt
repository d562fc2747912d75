/*
 * Shows at most one MessageScreen from the shared SettingsScreenState: activity progress takes
 * precedence, and model messages appear only while no progress is shown.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages

/** Message overlays for activity progress and generic model messages. */
internal class SettingsMessagesContent(private val settings: SettingsScreenState) {
    @Composable
    operator fun invoke() {
        if (settings.showActivityProgress) {
            val msgs = buildList {
                add(settings.activityMessage)
                // The flag is true only when no database update is running.
                addAll(settings.activityProgress.toStyledMessages(!settings.aip.isUpdatingDatabase))
            }
            // Keyed on settings, so the lambda is kept across recompositions and checks
            // isUpdatingDatabase when it is clicked rather than when it is composed.
            val onDismiss = remember(settings) {
                {
                    // Dismissing while the database is updating cancels the running export
                    if (settings.aip.isUpdatingDatabase) {
                        settings.aipModel.cancelTripKitExport()
                    }
                    // Once this is false, any pending model messages appear on the next
                    // recomposition.
                    settings.showActivityProgress = false
                }
            }
            MessageScreen(
                messages = msgs,
                onDismiss = onDismiss,
                dismissLabel = if (settings.aip.isUpdatingDatabase) "Cancel" else "OK"
            )
        } else if (settings.aip.messages.isNotEmpty()) {
            val msgs = settings.aip.messages.toStyledMessages()
            val onDismiss = remember(settings) {
                { settings.aipModel.clearMessages() }
            }
            MessageScreen(messages = msgs, onDismiss = onDismiss)
        }
    }
}
