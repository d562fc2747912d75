/*
 * Routes a TripKit export's progress events to two places. Transient events go to the UI callback
 * as an ActivityProgress, and all other events become messages on the AIPModel. A terminal event
 * also clears the activity progress by sending null. progress(counter, message) feeds into
 * setProgress as a transient event stamped with the current time. addMessage and addMessages
 * forward straight to the model.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.toAIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.core.progress.BasicProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import kotlin.time.Clock
import kotlin.time.Instant

class TripKitExportProgressHandlerImpl(
    name: String?,
    private val aipModel: AIPModel,
    private val onActivityProgress: (ActivityProgress?) -> Unit

) : BasicProgressHandler(name), TripKitExportProgressHandler {

    override fun setProgress(
        type: ProgressEventType,
        message: String,
        timestamp: Instant,
        context: String?,
        progress: Double?,
        data: Any?
    ) {
        // The base handler sees every event first, before it is routed below.
        super<BasicProgressHandler>.setProgress(type, message, timestamp, context, progress, data)
        if (type == ProgressEventType.TRANSIENT) {
            // A missing progress value is sent as -1, and a fractional one is truncated, so 42.9
            // becomes 42.
            onActivityProgress(ActivityProgress(progress?.toInt() ?: -1, message))
        } else {
            // A null context becomes an empty message title.
            aipModel.addMessage(type.toAIPModelMessageType(), context ?: "", message)
            if (type == ProgressEventType.TERMINAL) {
                // Null tells the callback that the activity has ended; the terminal event has
                // already been recorded on the model above.
                onActivityProgress(null)
                log.debug { "The terminal event was processes." }
            }
        }
    }

    override fun progress(counter: Int, message: String) {
        setProgress(ProgressEventType.TRANSIENT, message, Clock.System.now(), null, counter.toDouble(), null)
    }


    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        aipModel.addMessage(type, title, text)
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        aipModel.addMessages(messages)
    }

}
