// A replacement for the maker's de.zalrarix.core.guisupport.TextFieldValue: text input parsed into a value and validated;
// each change of the text gives a new TextFieldState on stateFlow.
package de.zalrarix.core.guisupport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class TextFieldValue<T>(
    initialRawInput: String,
    private val parseInput: (String) -> T,
    formatOutput: (T?) -> String,
    initialValue: T?,
    isReadOnly: Boolean?,
    private val isValid: (T) -> Boolean
) {
    private val readOnly = isReadOnly ?: false

    private val _stateFlow = MutableStateFlow(
        TextFieldState(
            this,
            initialRawInput.ifEmpty { formatOutput(initialValue) },
            initialValue,
            initialValue?.let { isValid(it) } ?: false,
            readOnly
        )
    )
    val stateFlow: StateFlow<TextFieldState<T>> = _stateFlow.asStateFlow()

    internal fun input(text: String) {
        val parsed = runCatching { parseInput(text) }
        _stateFlow.value = parsed.fold(
            { TextFieldState(this, text, it, isValid(it), readOnly) },
            { TextFieldState(this, text, null, false, readOnly) }
        )
    }
}
