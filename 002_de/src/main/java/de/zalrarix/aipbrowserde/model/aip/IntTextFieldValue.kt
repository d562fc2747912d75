/*
 * Wraps a nullable Int as a text field value, parsing text with toInt and showing null as empty
 * text.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.core.guisupport.TextFieldValue

class IntTextFieldValue(initialValue: Int?, isValid: (Int?) -> Boolean) : TextFieldValue<Int?>(
    "",
    { it.toInt() },
    { it?.toString() ?: "" },
    initialValue,
    null,
    isValid
)
