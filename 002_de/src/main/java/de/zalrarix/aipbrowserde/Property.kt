/*
 * Pairs a string key with a value that may be null.
 */
package de.zalrarix.aipbrowserde

data class Property(
    val key: String,
    val stringValue: String?
)
