/*
 * Serializable entry giving one image source's id, format string and relative file path.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import kotlinx.serialization.Serializable

@Serializable
data class MpCoPilotImageSourceConfig(
    val id:               String,
    val format:           String,
    val relativeFilePath: String,
)
