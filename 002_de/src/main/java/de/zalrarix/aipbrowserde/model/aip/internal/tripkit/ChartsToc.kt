/*
 * Versioned list of chart metadata; neither field has a default, so decoding requires both keys.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import kotlinx.serialization.Serializable

@Serializable
internal data class ChartsToc(
    val version: String,
    val charts: List<ChartMetadata>,
)
