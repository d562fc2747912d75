/*
 * Spaces out server requests by making the calling thread wait a random time since the previous
 * access. The constructor checks the millisecond bounds, and execute draws a delay from them. It
 * then polls until that much time has passed since lastServerAccess, and records the new access
 * time. Callers run execute before each request, so all calls on one instance share that
 * timestamp.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ServerDelay(
    val minDelayMillis: Int = 750,
    val maxDelayMillis: Int = 1250
) {

    init {
        require(minDelayMillis >= 0)
        require(maxDelayMillis >= 0)
        require(minDelayMillis <= maxDelayMillis)
    }

    /**
     * When both bounds are equal, execute does nothing; this also keeps nextInt from being called
     * with an empty range, which it rejects.
     */
    private val delay: Boolean = maxDelayMillis - minDelayMillis > 0

    /**
     * Set at construction, so the first execute measures its wait from when the object was
     * created.
     */
    private var lastServerAccess: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()

    /**
     * The upper bound is exclusive, so the defaults give 750 to 1249 ms.
     */
    private fun serverAccessDelay(): Duration =
        Random.nextInt(minDelayMillis, maxDelayMillis).toDuration(DurationUnit.MILLISECONDS)

    fun execute() {
        if (delay) {
            // Blocks the calling thread; polling in 100 ms steps can overshoot the drawn delay by
            // up to about 100 ms. Example: last access 300 ms ago and 1000 ms drawn gives roughly
            // 700 ms of waiting.
            runBlocking {
                val serverAccessDelay: Duration = serverAccessDelay()
                log.debug { "Delaying server access by ${serverAccessDelay}." }
                // Wait until the random delay has passed since the last server access.
                while (TimeSource.Monotonic.markNow() - lastServerAccess < serverAccessDelay) {
                    delay(100)
                }
                lastServerAccess = TimeSource.Monotonic.markNow()
            }
        }
    }

    private companion object {
        val log: Logger = logging()
    }
}
