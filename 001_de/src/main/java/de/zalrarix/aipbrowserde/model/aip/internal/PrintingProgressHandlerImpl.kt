/*
 * Records progress events through BasicProgressHandler, prints each one to standard output, and
 * throws IllegalArgumentException after recording and printing an ERROR event. progress() and
 * addMessage() both pass through setProgress, stamped with the current time.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.toProgressEventType
import de.zalrarix.aipbrowserde.model.progress.BasicProgressHandler
import de.zalrarix.aipbrowserde.model.progress.ProgressEventType
import kotlin.time.Clock
import kotlin.time.Instant

class PrintingProgressHandlerImpl(name: String?): BasicProgressHandler(name), TripKitExportProgressHandler {
    override fun setProgress(
        type: ProgressEventType,
        message: String,
        timestamp: Instant,
        context: String?,
        progress: Double?,
        data: Any?
    ) {
        super.setProgress(type, message, timestamp, context, progress, data)
        // Prints the progress truncated to Int, or the event type when progress is null; for
        // example, progress 42.7 with message "Writing" prints "<name>: 42 Writing".
        println("$name: ${progress?.toInt() ?: type} $message")
        // Comes after the super call and the print, so an error is recorded and shown before the
        // exception is thrown.
        require(type != ProgressEventType.ERROR)
    }

    override fun progress(counter: Int, message: String) {
        // Negative counters mark errors, so progress(-1, msg) records and prints the event, then
        // throws.
        val type = if (counter >= 0) ProgressEventType.TRANSIENT else ProgressEventType.ERROR
        setProgress(
            type = type,
            message = message,
            timestamp = Clock.System.now(),
            context = null,
            progress = counter.toDouble(),
            data = null,
        )
    }

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        // The title becomes the context and progress stays null, so the printed line shows the
        // event type.
        setProgress(
            type = type.toProgressEventType(),
            message = text,
            timestamp = Clock.System.now(),
            context = title,
            progress = null,
            data = null,
        )
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        // If a message maps to ERROR, the exception stops the remaining messages from being added.
        messages.forEach { addMessage(it.type, it.title, it.text) }
    }
}
