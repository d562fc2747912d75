/*
 * Holds a serializable tripkit table-of-contents record whose timestamps and dates stay unparsed
 * strings.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.tripkit

import kotlinx.serialization.Serializable

/**
 * When decoding, abbreviation may be absent and becomes null, but every other property is
 * required.
 */
@Serializable
internal data class Toc(
    val version: String,
    val name: String,
    val abbreviation: String? = null,
    val description: String,
    val creationIsoDateTime: String,
    val effectiveIsoDate: String,
    val expirationIsoDate: String
)
