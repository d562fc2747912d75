/*
 * Serializable kotlinx record of one reference: its ids, child position, two titles, folder flag,
 * and a nullable parent and page index.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.serialization.Serializable

@Serializable
data class ReferenceMetadata(
    val refId: String,
    val parentId: String?,
    val childId: String,
    val childIndex: Int,
    val title_de: String,
    val title_en: String,
    val isFolder: Boolean,
    val pageIndex: Int?,
)
