/*
 * Keeps the system awake by nudging the mouse pointer with an AWT Robot from a background thread.
 * Active is true while that thread reference is held. Turning it on starts a thread running run,
 * and turning it off interrupts it. About every DELAY_MILLIS the thread compares the pointer with
 * its previous sample and nudges it if it has not moved.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.logging.logging
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Robot
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
internal class DoNotGoToSleepRobot : DoNotGoToSleep {
    val log = logging()
    override var active: Boolean
        get() = runner != null
        set(value) {
            if (active != value) toggleSleepModeEnabled()
        }
    private val DELAY_MILLIS = 5000
    private val robot: Robot = Robot()
    private var runner: Thread? = null
    private var lastMouseLoc: Point? = null

    private fun toggleSleepModeEnabled() {
        try {
            if (active) {
                runner?.interrupt()
                runner = null
                log.info { "System sleep mode re-enabled." }
            } else {
                runner = Thread(this::run).apply {
                    // A daemon thread, so it never keeps the JVM running on exit.
                    isDaemon = true
                    start()
                }
                log.info { "System sleep mode disabled." }
            }
        } catch (e: Exception) {
            log.error(e) { "Cannot enable/disable sleep mode." }
        }
    }

    private fun run() {
        while (!Thread.interrupted()) {
            try {
                val mouseLoc = MouseInfo.getPointerInfo().location
                log.debug { "${Clock.System.now()} mouseLoc = $mouseLoc, lastMouseLoc = $lastMouseLoc, static = ${mouseLoc == lastMouseLoc}" }
                // The pointer is unmoved since the last sample, so (100, 200) moves to (101,
                // 200+1) for 100 ms, then back. The first pass never nudges because lastMouseLoc
                // starts null.
                if (mouseLoc == lastMouseLoc) {
                    robot.mouseMove(mouseLoc.x + 1, mouseLoc.y + 1)
                    robot.delay(100)
                    robot.mouseMove(mouseLoc.x, mouseLoc.y)
                }
                lastMouseLoc = mouseLoc
                robot.delay(DELAY_MILLIS)
            } catch (e: Exception) {
                if (e is InterruptedException)
                    log.debug { "Robot runner was interrupted." }
                else
                    log.error(e) { "Running the robot failed." }
            }
        }
    }
}
