/*
 * Carries the minimum software version in a class that kotlinx.serialization can encode and
 * decode.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.SoftwareVersion
import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val minSoftwareVersion: SoftwareVersion,
)
