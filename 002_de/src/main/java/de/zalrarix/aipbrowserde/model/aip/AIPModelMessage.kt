package de.zalrarix.aipbrowserde.model.aip

/**
 * Immutable message record pairing a severity type with a title and text.
 */
data class AIPModelMessage(
    val type: AIPModelMessageType,
    val title: String,
    val text: String,
)
