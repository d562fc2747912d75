/*
 * Declares the callbacks a trip kit export reports through, joining generic progress handling with
 * counted progress and user-facing model messages.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.progress.ProgressHandler
import kotlin.time.Instant

interface TripKitExportProgressHandler : ProgressHandler, CountingProgress {
    /**
     * Takes a full progress event; context, progress and data may be null.
     */
    fun setProgress(
        type: ProgressEventType,
        message: String,
        timestamp: Instant,
        context: String?,
        progress: Double?,
        data: Any?
    )

    override fun progress(counter: Int, message: String)
    /**
     * Adds one message built from a type, title and text.
     */
    fun addMessage(type: AIPModelMessageType, title: String, text: String)
    fun addMessages(messages: List<AIPModelMessage>)
}
