/*
 * Serializable holder for one version string, encoded as a single field.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

@Serializable
data class Version(
    val version: String,
)
