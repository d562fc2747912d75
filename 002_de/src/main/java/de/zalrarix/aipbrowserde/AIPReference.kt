/*
 * Immutable entry linking a child to an optional parent, with German and English titles.
 */
package de.zalrarix.aipbrowserde

data class AIPReference(
    val refId: String,
    val parentId: String?,
    val childId: String,
    val childIndex: Long,
    val title_de: String,
    val title_en: String,
    val isFolder: Boolean,
    val pageIndex: Long?,
)
