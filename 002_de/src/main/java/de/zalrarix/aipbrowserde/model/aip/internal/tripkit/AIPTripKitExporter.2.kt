package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.core.progress.ProgressEventType

internal fun AIPModelMessageType.toProgressEventType() = when(this) {
    AIPModelMessageType.ERROR -> ProgressEventType.ERROR
    AIPModelMessageType.WARNING -> ProgressEventType.WARNING
    AIPModelMessageType.INFO -> ProgressEventType.INFO
}

/**
 * ProgressEventType has more cases than AIPModelMessageType, so this mapping loses detail.
 * TERMINAL is reported as plain INFO.
 */
internal fun ProgressEventType.toAIPModelMessageType() = when(this) {
    ProgressEventType.ERROR -> AIPModelMessageType.ERROR
    ProgressEventType.WARNING -> AIPModelMessageType.WARNING
    ProgressEventType.INFO -> AIPModelMessageType.INFO
    ProgressEventType.TERMINAL -> AIPModelMessageType.INFO
    // Callers must filter out transient events before mapping, because they throw here.
    ProgressEventType.TRANSIENT -> throw IllegalArgumentException("Transient cannot be mapped.")
}
