/*
 * Serializable holder pairing a last-updated string with the list of image source entries it
 * covers.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import kotlinx.serialization.Serializable

@Serializable
data class MpCoPilotImageConfig(
    val lastUpdated:       String,
    val imageSourceConfigs: List<MpCoPilotImageSourceConfig>,
)
