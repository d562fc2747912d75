/*
 * Groups the model's optional config, its primary device and an optional update message into one
 * value.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.Config
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.defaultPrimaryDevice

/**
 * Every property has a default, so MasterModelState() starts with no config, defaultPrimaryDevice
 * and no update message.
 */
data class MasterModelState(
    val config: Config? = null,
    val primaryDevice: PrimaryDevice = defaultPrimaryDevice,
    val updateMessage: UpdateMessage? = null,
)
