// A replacement for the maker's library de.zalrarix.core.progress, written from the program's callers:
// progress events and a handler that records them.
package de.zalrarix.core.progress

import de.zalrarix.core.logging.Logger
import kotlin.time.Instant

enum class ProgressEventType { ERROR, WARNING, INFO, TERMINAL, TRANSIENT }

data class ProgressEvent(
    val type: ProgressEventType,
    val message: String,
    val timestamp: Instant,
    val context: String?,
    val progress: Double?,
    val data: Any?,
)

interface ProgressHandler {
    /** The TERMINAL event once one was set, else null. */
    val terminalProgressEvent: ProgressEvent?
    fun setProgress(type: ProgressEventType, message: String, timestamp: Instant)
}

interface ProgressReporter {
    val isCanceled: Boolean
    fun setProgress(
        eventType: ProgressEventType,
        currentStep: String,
        timeStamp: Instant,
        context: String? = null,
        stepsDone: Double? = null,
        userParam: Any? = null,
    )
}

/** Records every event; subclasses override the 6-argument [setProgress] and call it first. */
open class BasicProgressHandler(val name: String?) : ProgressHandler, ProgressReporter {
    protected val log = Logger(javaClass.name)
    private val events = mutableListOf<ProgressEvent>()

    val progressEvents: List<ProgressEvent>
        get() = synchronized(events) { events.toList() }

    override var terminalProgressEvent: ProgressEvent? = null
        protected set

    override val isCanceled: Boolean = false

    override fun setProgress(type: ProgressEventType, message: String, timestamp: Instant) =
        setProgress(type, message, timestamp, null, null, null)

    override fun setProgress(
        type: ProgressEventType,
        message: String,
        timestamp: Instant,
        context: String?,
        progress: Double?,
        data: Any?,
    ) {
        val event = ProgressEvent(type, message, timestamp, context, progress, data)
        synchronized(events) { events += event }
        if (type == ProgressEventType.TERMINAL) terminalProgressEvent = event
    }
}
