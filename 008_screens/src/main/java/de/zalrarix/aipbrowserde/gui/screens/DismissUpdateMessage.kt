/*
 * Clears the browser screen's update-message flag whenever this no-argument callback is invoked.
 */
package de.zalrarix.aipbrowserde.gui.screens

/**
 * functional class for resetting [BrowserScreenState.showUpdateMessage]
 */
class DismissUpdateMessage(private val screen: BrowserScreenState) : () -> Unit {
    override fun invoke() {
        screen.showUpdateMessage = false
    }
}
