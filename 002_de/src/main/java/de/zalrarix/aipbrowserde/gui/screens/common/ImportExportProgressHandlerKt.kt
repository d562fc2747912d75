/*
 * Checks an AIP model's current messages, logging each one at the log level matching its type, and
 * reports whether none of them is an error.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.core.logging.logging

private val logger = logging()

/**
 * Visits every message even after an error is found, so all of them are logged; an empty message
 * list returns true.
 */
fun AIPModel.hasNoErrors(): Boolean {
    var ok: Boolean
    this.aipModelState.value.messages.let { messages ->
        ok = true
        messages.forEach { message ->
            when (message.type) {
                AIPModelMessageType.INFO -> {
                    logger.info { "AIP Model Info: '${message.title}' - '${message.text}'" }
                }
                AIPModelMessageType.WARNING -> {
                    logger.warn { "AIP Model Warning: '${message.title}' - '${message.text}'" }
                }
                AIPModelMessageType.ERROR -> {
                    logger.error { "AIP Model Error: '${message.title}' - '${message.text}'" }
                    ok = false
                }
            }
        }
    }
    return ok
}
