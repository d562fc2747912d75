/*
 * Contract for keeping the system awake while active is true.
 */
package de.zalrarix.aipbrowserde

interface DoNotGoToSleep {
    var active: Boolean
}
