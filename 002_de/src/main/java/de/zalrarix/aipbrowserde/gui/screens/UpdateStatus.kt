package de.zalrarix.aipbrowserde.gui.screens

/**
 * Being private, these statuses can only be used within this file.
 */
private enum class UpdateStatus {
    UP_TO_DATE, DOWNLOADING, READY_TO_INSTALL, ERROR
}
