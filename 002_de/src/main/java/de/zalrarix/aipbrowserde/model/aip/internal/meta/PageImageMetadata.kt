/*
 * Serializable record of a page image's last retrieval time, checksum algorithm, hex checksum
 * value and format.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PageImageMetadata(
    val lastRetrieval: Instant,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
    val pageImageFormat: PageImageFormat
)
