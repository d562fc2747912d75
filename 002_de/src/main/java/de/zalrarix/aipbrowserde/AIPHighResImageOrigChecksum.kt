/*
 * Immutable record tying an id to a checksum algorithm and hex value.
 */
package de.zalrarix.aipbrowserde

data class AIPHighResImageOrigChecksum(
    val id: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
)
