/*
 * Keeps macOS awake by running caffeinate as a child process. Active is true exactly while that
 * process reference is held, and assigning a different value starts or stops it.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging

internal class DoNotGoToSleepMacOS : DoNotGoToSleep {
    private var log: Logger? = null
    override var active: Boolean
        get() = process != null
        set(value) {
            // Toggles only on a change, so repeated assignments neither spawn a second process nor
            // destroy it twice.
            if (active != value) toggleSleepModeEnabled()
        }
    private var process: Process? = null

    private fun toggleSleepModeEnabled() {
        try {
            if (log == null) log = logging()
            if (active) {
                process?.destroy()
                if (process?.isAlive == true) {
                    process?.destroyForcibly()
                }
                process = null
                log?.info { "System sleep mode re-enabled." }
            } else {
                process = ProcessBuilder("/usr/bin/caffeinate").start()
                log?.info { "System sleep mode disabled. Process info = ${process?.info()}" }
            }
        } catch (e: Exception) {
            log?.error(e) { "Cannot enable/disable sleep mode." }
        }
    }
}
