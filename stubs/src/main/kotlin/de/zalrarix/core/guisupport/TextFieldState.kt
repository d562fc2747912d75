// A replacement for the maker's de.zalrarix.core.guisupport.TextFieldState: one state of a TextFieldValue; setting
// stringValue hands the text to its TextFieldValue, which parses it and emits the next state.
package de.zalrarix.core.guisupport

class TextFieldState<T> internal constructor(
    private val owner: TextFieldValue<T>,
    private val rawInput: String,
    val value: T?,
    @get:JvmName("isValidValue") val isValid: Boolean,
    val isReadOnly: Boolean
) {
    var stringValue: String
        get() = rawInput
        set(text) = owner.input(text)

    fun isValid(): Boolean = isValid
}
