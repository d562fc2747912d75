/*
 * Platform checks derived from target; map display is enabled only on desktop.
 */
package de.zalrarix.aipbrowserde

fun isDesktop(): Boolean = target == Target.Desktop

fun isMobile(): Boolean = target == Target.Android || target == Target.iOS

val hideTitleBar: Boolean
    get () = if (isMac()) false
          else false

val supportMapDisplay: Boolean
    get() = isDesktop()
