/*
 * Serializable folder record holding an id, a nullable parentId and an ISO date string.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

@Serializable
data class FolderMetadata(
    val id: String,
    val parentId: String?,
    val effectiveIsoDate: String
) {
}
