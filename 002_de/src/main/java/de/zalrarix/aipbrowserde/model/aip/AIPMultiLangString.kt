/*
 * Holds one text in German and English and returns the version matching the given AIPLang.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class AIPMultiLangString(
    val de: String,
    val en: String
) {
    fun get(lang: AIPLang) =
        when (lang) {
            AIPLang.DE -> de
            AIPLang.EN -> en
        }
}
