/*
 * Checks an AIP model's current messages for errors, logging each message at the level that
 * matches its type.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.core.logging.logging

private val log = logging()

fun AIPModel.hasNoErrors(): Boolean {
    var hasNoErrors = true
    // Visits every message rather than stopping at the first error, so all of them are logged. An
    // empty list yields true.
    aipModelState.value.messages.forEach { message ->
        when (message.type) {
            AIPModelMessageType.INFO -> log.info { "AIP Model Info: '${message.title}' - '${message.text}'" }
            AIPModelMessageType.WARNING -> log.warn { "AIP Model Warning: '${message.title}' - '${message.text}'" }
            AIPModelMessageType.ERROR -> {
                hasNoErrors = false
                log.error { "AIP Model Error: '${message.title}' - '${message.text}'" }
            }
        }
    }
    return hasNoErrors
}
