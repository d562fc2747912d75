/*
 * Immutable page record: id, headline, ISO date strings and a rotation offset.
 */
package de.zalrarix.aipbrowserde

data class AIPPage(
    val id: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val headline: String,
    val rotationOffset: Long
)
