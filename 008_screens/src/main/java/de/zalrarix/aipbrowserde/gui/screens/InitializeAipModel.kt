package de.zalrarix.aipbrowserde.gui.screens

/**
 functional class for hiding the legal contract and calling into [AipModel.initialize]
 */
class InitializeAipModel(private val screen: BrowserScreenState) : () -> Unit {
    override fun invoke() {
        // Cleared before initialize runs, so the contract stays hidden even if initialize throws.
        showLegalContract = false
        screen.aipModel.initialize()
    }
}
