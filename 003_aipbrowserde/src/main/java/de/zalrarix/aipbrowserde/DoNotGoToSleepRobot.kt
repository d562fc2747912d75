/*
 * Keeps the machine awake by running a daemon thread that checks the mouse pointer every few
 * seconds and, if it has not moved, nudges it one pixel diagonally and back. The `active` property
 * is the switch: assigning a different value starts the thread or interrupts it. Reading `active`
 * reports whether a thread reference is held. With no display, toggling does nothing and `active`
 * stays false.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.logging.logging
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Robot
import kotlin.time.Clock

internal class DoNotGoToSleepRobot: DoNotGoToSleep {

    val log = logging()

    private var _robot: Robot? = null
    /**
     * Created on first use and then cached; stays null when headless.
     */
    private val robot: Robot? get() {
        if (_robot == null && !GraphicsEnvironment.isHeadless()) {
            _robot = Robot()
        }
        return _robot
    }

    override var active: Boolean
        get() = runner != null
        set(value) {
            // Only a real change toggles, so setting true twice starts just one thread.
            if (active != value) toggleSleepModeEnabled() // if not already active, make active (and vice versa)
        }

    private fun toggleSleepModeEnabled() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                if (active) {
                    runner?.interrupt()
                    runner = null
                    log.info { "System sleep mode re-enabled." }
                }
                else {
                    // Daemon thread, so the JVM does not wait for it when exiting
                    runner = Thread(::run).apply { isDaemon = true }.apply { start() }
                    log.info { "System sleep mode disabled." }
                }
            }
        }
        catch (e: Exception) {
            log.error(e) { "Cannot enable/disable sleep mode." }
        }
    }

    /**
     * Held while the keep-awake thread should run; `active` is derived from it.
     */
    private var runner: Thread? = null

    // Nudges the mouse by one pixel whenever it has not moved since the last check
    private fun run() {
        while (!Thread.interrupted()) {
            try {
                robot?.apply {
                    val mouseLoc: Point = MouseInfo.getPointerInfo().location
                    log.debug { "${Clock.System.now()} mouseLoc = $mouseLoc, lastMouseLoc = $lastMouseLoc, static = ${mouseLoc == lastMouseLoc}" }
                    // E.g. the pointer is at (200,300) in two checks: it goes to (201,301), then
                    // back after 100 ms. The next check sees it unmoved, so nudges repeat until
                    // the user moves it.
                    if (mouseLoc == lastMouseLoc) {
                        mouseMove(mouseLoc.x + 1, mouseLoc.y + 1)
                        delay(100)
                        mouseMove(mouseLoc.x, mouseLoc.y)
                    }
                    lastMouseLoc = mouseLoc
                    delay(DELAY_MILLIS)
                }
            }
            catch (e: Exception) {
                // Interruption is expected when toggled off, so it is logged at debug level only.
                if (e is InterruptedException)
                    log.debug { "Robot runner was interrupted." }
                else
                    log.error(e) { "Running the robot failed." }
            }
        }
    }

    private val DELAY_MILLIS = 5000

    /**
     * Starts null, so the first pass never nudges.
     */
    private var lastMouseLoc: Point? = null
}
