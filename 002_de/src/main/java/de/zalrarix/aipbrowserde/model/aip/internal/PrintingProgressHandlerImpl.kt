/*
 * Progress handler that forwards every event to the base handler and echoes it to standard output
 * as the handler name, then the numeric progress or else the event type, then the message. Counter
 * updates and model messages both funnel into setProgress, where an ERROR event fails with
 * IllegalArgumentException after it has been recorded and printed.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.toProgressEventType
import de.zalrarix.core.progress.BasicProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
internal class PrintingProgressHandlerImpl(
    name: String?
) : BasicProgressHandler(name), TripKitExportProgressHandler {
    override fun setProgress(
        type: ProgressEventType,
        message: String,
        timestamp: Instant,
        context: String?,
        progress: Double?,
        data: Any?,
    ) {
        super.setProgress(type, message, timestamp, context, progress, data)
        println("$name: ${progress?.toInt() ?: type} $message")
        // This check runs after recording and printing, so an error is still visible before the
        // exception stops the caller.
        require(type != ProgressEventType.ERROR)
    }

    override fun progress(counter: Int, message: String) {
        // A negative counter, for example -1, marks an error. Any other counter, for example 42,
        // prints as progress 42.
        setProgress(
            type = if (counter < 0) ProgressEventType.ERROR else ProgressEventType.TRANSIENT,
            message = message,
            timestamp = Clock.System.now(),
            context = null,
            progress = counter.toDouble(),
            data = null
        )
    }

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        setProgress(
            type = type.toProgressEventType(),
            message = text,
            timestamp = Clock.System.now(),
            context = title,
            progress = null,
            data = null
        )
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        messages.forEach { addMessage(it.type, it.title, it.text) }
    }

}
