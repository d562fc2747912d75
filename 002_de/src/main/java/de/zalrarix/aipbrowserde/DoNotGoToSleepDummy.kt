/*
 * Fallback where active always reads false and assigning it only logs a warning.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.logging.logging

class DoNotGoToSleepDummy : DoNotGoToSleep {
    val log = logging()

    override var active: Boolean
        get() = false
        set(_) {
            log.warn { "DoNotGoToSleep not yet implemented." }
        }
}
