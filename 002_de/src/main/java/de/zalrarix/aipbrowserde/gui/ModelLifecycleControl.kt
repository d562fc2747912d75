/*
 * Declares two argument-free calls, start and stop, which implementers define.
 */
package de.zalrarix.aipbrowserde.gui

interface ModelLifecycleControl {
    fun start()
    fun stop()
}
