/*
 * Row type pairing a string id with its current link string.
 */
package de.zalrarix.aipbrowserde

data class AIPCurrentLink(
    val id: String,
    val currentLink: String
)
