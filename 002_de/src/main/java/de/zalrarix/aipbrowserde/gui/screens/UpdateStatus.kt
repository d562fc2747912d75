package de.zalrarix.aipbrowserde.gui.screens

/**
 * The statuses UpdateView shows.
 */
internal enum class UpdateStatus {
    UP_TO_DATE, DOWNLOADING, READY_TO_INSTALL, ERROR
}
