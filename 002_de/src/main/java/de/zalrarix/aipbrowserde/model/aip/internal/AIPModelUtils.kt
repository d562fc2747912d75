package de.zalrarix.aipbrowserde.model.aip.internal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.format
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Return the current date and time in UTC.
 */
@OptIn(ExperimentalTime::class)
internal val zuluDateTimeNow: LocalDateTime
    get() = Clock.System.now().toLocalDateTime(TimeZone.UTC)

/**
 * Date part of the UTC instant, so near midnight it can differ from the local calendar date.
 */
internal val zuluDateNow: LocalDate
    get() = zuluDateTimeNow.date

/**
 * Convert a [LocalDateTime] to a zulu time string compatible with ISO 8601.
 */
internal fun LocalDateTime.toZuluISO(): String {
    val format = DateTimeComponents.Formats.ISO_DATE_TIME_OFFSET
    return format.format {
        this@toZuluISO.also {
            setDateTime(it)
        }
        // The offset is fixed to UTC, so the string always carries the zero offset, never the
        // local one.
        setOffset(TimeZone.UTC.offset)
    }
}

/**
 * Transforms a string such that it can be used as a filename by replacing path separators
 * and some reserved characters with underscores.
 */
internal fun sanitizeAsFilename(filename: String, maxLength: Int = 255): String {
    return filename
        .take(maxLength)
        .replace('/', '_')
        .replace('\\', '_')
        .replace(':', '_')
        .replace('*', '_')
        .replace('"', '_')
}

@JvmName("sanitizeStringAsFilename")
internal fun String.sanitizeAsFilename(maxLength: Int = 255): String = sanitizeAsFilename(this, maxLength)
