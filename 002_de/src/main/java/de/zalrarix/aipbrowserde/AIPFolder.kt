/*
 * Folder row with an optional parent id, effective ISO date and resolved flag.
 */
package de.zalrarix.aipbrowserde

data class AIPFolder(
    val id: String,
    val parentId: String?,
    val effectiveIsoDate: String,
    val isResolved: Boolean
)
