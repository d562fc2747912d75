/*
 * Turns TripKit export counters and AIP model messages into progress events on the base handler,
 * and echoes each event to standard output. Calls to progress, addMessage and addMessages all end
 * in setProgress. That override calls the superclass first and then prints the handler name, the
 * progress and the message.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.toProgressEventType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.core.progress.BasicProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import kotlin.time.Clock
import kotlin.time.Instant

class BatchProgressHandlerImpl(name: String?) : BasicProgressHandler(name), TripKitExportProgressHandler {
    override fun setProgress(
        type: ProgressEventType,
        message: String,
        timestamp: Instant,
        context: String?,
        progress: Double?,
        data: Any?
    ) {
        super.setProgress(type, message, timestamp, context, progress, data)
        // The numeric progress is truncated to an Int when it is present, so 2.7 prints as 2.
        // Otherwise the event type is printed, as happens for every call from addMessage.
        val theProgress = when {
            progress != null -> progress.toInt()
            else -> type
        }
        val logMessage = "$name: $theProgress $message"
        println(logMessage)
    }

    override fun progress(counter: Int, message: String) {
        setProgress(
            type = when {
                // Negative counters are reported as errors: -1 becomes ERROR, while 0 or 5 become
                // TRANSIENT. The counter is passed on as the progress value in both cases.
                counter < 0 -> ProgressEventType.ERROR
                else -> ProgressEventType.TRANSIENT
            },
            message = message,
            timestamp = Clock.System.now(),
            context = null,
            progress = counter.toDouble(),
            data = null
        )
    }

    override fun addMessage(
        type: AIPModelMessageType,
        title: String,
        text: String
    ) {
        // The title is used as the context and no progress is given, so the printed line shows the
        // mapped event type.
        val tripKitProgressType = type.toProgressEventType()
        setProgress(
            type = tripKitProgressType,
            message = text,
            timestamp = Clock.System.now(),
            context = title,
            progress = null,
            data = null
        )
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        messages.forEach { message ->
            addMessage(
                type = message.type,
                title = message.title,
                text = message.text
            )
        }
    }
}
