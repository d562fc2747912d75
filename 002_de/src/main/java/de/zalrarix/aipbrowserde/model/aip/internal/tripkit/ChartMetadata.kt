/*
 * Holds one chart's metadata as an immutable serializable record: name, file path, two date
 * strings, checksum algorithm and hex value, invScale and geoCorners.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer here, so GeoCorners must be serializable too, and
 * every property is required because none has a default value.
 */
@Serializable
data class ChartMetadata(
    val name: String,
    val filePath: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
    val invScale: Int,
    val geoCorners: GeoCorners
)
