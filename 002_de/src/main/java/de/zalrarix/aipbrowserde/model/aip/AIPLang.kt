/*
 * Supported languages; the exhaustive title extension maps each entry to a title field.
 */
package de.zalrarix.aipbrowserde.model.aip

enum class AIPLang {
    DE, EN
}
