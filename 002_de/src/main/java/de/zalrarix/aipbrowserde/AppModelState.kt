/*
 * Immutable snapshot published by AppModel; the defaults describe the state before configure and
 * start.
 */
package de.zalrarix.aipbrowserde

data class AppModelState(
    val config: Config? = null,
    val appData: AppData? = null,
    val softwareUpdateNeeded: Boolean = false,
    val primaryDevice: PrimaryDevice = defaultPrimaryDevice,
    val updateMessage: UpdateMessage? = null,
)
