/*
 * Adapts TripKit export callbacks to the basic progress handler. Counters and model messages
 * become progress events, and every path ends in setProgress. setProgress first stores the event
 * through the parent class and then prints a line to standard output. That line holds the handler
 * name, then the integer progress, or the event type when no progress is given.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.toProgressEventType
import de.zalrarix.aipbrowserde.model.progress.BasicProgressHandler
import de.zalrarix.aipbrowserde.model.progress.ProgressEventType
import kotlin.time.Clock
import kotlin.time.Instant

class BatchProgressHandlerImpl(
    name: String?,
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
    }

    override fun progress(counter: Int, message: String) {
        // A negative counter marks an error. For example, -1 gives ERROR with progress -1.0, and 3
        // gives TRANSIENT with 3.0.
        val progressEventType = if (counter < 0) ProgressEventType.ERROR else ProgressEventType.TRANSIENT
        setProgress(progressEventType, message, Clock.System.now(), null, counter.toDouble(), null)
    }

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        // The title goes in as context and progress stays null, so the printed line shows the
        // event type instead of a number.
        setProgress(type.toProgressEventType(), text, Clock.System.now(), title, null, null)
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        messages.forEach { message ->
            addMessage(message.type, message.title, message.text)
        }
    }
}
