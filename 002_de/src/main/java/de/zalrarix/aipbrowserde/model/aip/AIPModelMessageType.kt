package de.zalrarix.aipbrowserde.model.aip

/**
 * Three message severities: ERROR, WARNING and INFO.
 */
enum class AIPModelMessageType {
    ERROR, WARNING, INFO
}
