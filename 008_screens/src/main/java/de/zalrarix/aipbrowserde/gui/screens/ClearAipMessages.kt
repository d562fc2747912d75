package de.zalrarix.aipbrowserde.gui.screens

/**
 * functional class for calling into [AipModel.clearMessages]
 */
class ClearAipMessages(private val screen: BrowserScreenState) : () -> Unit {
    override fun invoke() {

        // The model is read from the screen on each call, not captured at construction.
        screen.aipModel.clearMessages()
    }
}
