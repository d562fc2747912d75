/*
 * Serializable page list: a version string and file paths, both required when decoding.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import kotlinx.serialization.Serializable

@Serializable
internal data class PagesToc(
    val version: String,
    val filePaths: List<String>
)
