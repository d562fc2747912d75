/*
 * Holds one trip kit's settings as a serializable value, where only version, name and description
 * have no defaults.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import kotlinx.serialization.Serializable

/**
 * Input lacking any of those three fails to deserialize; noZIP defaults to false.
 */
@Serializable
data class TripKitConfig(
    val version: String,
    val name: String,
    val description: String,
    val abbreviation: String? = null,
    val exportDir: String? = null,
    val charts: ChartsConfig? = null,
    val pages: PagesConfig? = null,
    val noZIP: Boolean = false,
    val aipVariant: AIPVariant = AIPVariant.VFR,
    val type: TripKitType = TripKitType.NATIVE
)
