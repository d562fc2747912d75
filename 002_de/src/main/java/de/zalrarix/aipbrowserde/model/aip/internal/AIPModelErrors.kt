/*
 * Scans the model's current message list: infos are ignored, warnings are logged, and the first
 * error found stops the scan by throwing, so later messages are never examined.
 */
@file:JvmName("PrintingProgressHandlerImplKt")

package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.core.logging.logging

private val log = logging()

fun assertNoAIPModelErrors(aipModel: AIPModel) {
    aipModel.aipModelState.value.messages.forEach {
        when (it.type) {
            AIPModelMessageType.INFO -> {}
            AIPModelMessageType.WARNING -> log.warn { "AIP Model Warning: '${it.title}' - '${it.text}'" }
            AIPModelMessageType.ERROR -> throw Exception("AIP Model Error: '${it.title}' - '${it.text}'")
        }
    }
}
