/*
 * Builds a Double-valued text field on a DMSFormatter: typed text is parsed by the formatter,
 * values are formatted back, and the caller's predicate judges validity.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.core.gis.DMSFormatter
import de.zalrarix.core.guisupport.TextFieldValue

class DMTextFieldValue(formatter: DMSFormatter, initialValue: Double?, isValid: (Double) -> Boolean) : TextFieldValue<Double>(
    initialRawInput = "",
    parseInput = { input -> formatter.parse(input) },
    formatOutput = { output -> if (output != null) formatter.format(output) ?: "" else "" },
    initialValue = initialValue,
    null,
    isValid = isValid
)
