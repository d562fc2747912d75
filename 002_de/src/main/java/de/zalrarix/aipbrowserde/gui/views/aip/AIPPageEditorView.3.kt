package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.core.guisupport.TextFieldState

// Boxed, single-line text field bound to a TextFieldState; shown in red when the state is invalid.
@Composable
private fun PropertyInput(
	textFieldState: TextFieldState<*>,
	enabled: Boolean,
	readOnly: Boolean = false,
	keyboardType: KeyboardType = KeyboardType.Text,
	modifier: Modifier = Modifier
) {
	val localFocusManager = LocalFocusManager.current
	val isError: Boolean = textFieldState.isValid().not()
	val fontSize = 13
	Row(
		modifier = modifier,
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.CenterVertically
	) {
		Box(
			modifier = Modifier
				.height(26.dp)
				.clip(RoundedCornerShape(3.dp))
				.background(primaryUltraLightColor)
				.border(
					width = 1.dp,
					color = if (isError) Color.Red else primaryDarkColor,
					shape = RoundedCornerShape(3.dp)
				),
			contentAlignment = Alignment.Center
		) {
			Row(
				modifier = Modifier,
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.CenterVertically
			) {

				// Keeps the cursor and selection across recompositions, which the state's plain
				// string cannot hold. It is only seeded from the state once, on first composition.
				val textFieldValueState = remember { mutableStateOf(TextFieldValue(textFieldState.stringValue)) }

				// Runs after every composition and reloads the field only when the state's text
				// differs from the local text, so ordinary typing keeps its cursor. An outside
				// change replaces the whole value, which puts the cursor back at position 0.
				SideEffect {
					if (textFieldValueState.value.text != textFieldState.stringValue)
						textFieldValueState.value = TextFieldValue(textFieldState.stringValue)
				}
				val textFieldValue = textFieldValueState.value

				val keyboardOptions: KeyboardOptions = KeyboardOptions(
					capitalization = KeyboardCapitalization.None,
					autoCorrect = false,
					keyboardType = keyboardType,
					imeAction = ImeAction.Done
				)

				// Clearing focus on Done also triggers the selection reset below.
				val keyboardActions: KeyboardActions = KeyboardActions(
					onDone = {
						localFocusManager.clearFocus()
					}
				)

				// The line height is two points above the font size, for example 13sp text on 15sp
				// lines.
				val basicTextFieldTextStyle: TextStyle = LocalTextStyle.current.copy(
					color = if (readOnly || enabled.not())
						Color.Gray
					else
						primaryDarkColor,
					fontSize = fontSize.sp,
					textAlign = TextAlign.Right,
					lineHeight = (fontSize + 2).sp
				)

				// When textFieldState is read-only, only the local value changes. The SideEffect
				// then sets the text back to the state's value.
				BasicTextField(
					value = textFieldValue,
					onValueChange = { newTextFieldValue: TextFieldValue ->
						if (textFieldState.isReadOnly.not())
							textFieldState.stringValue = newTextFieldValue.text
						textFieldValueState.value = newTextFieldValue
					},
					modifier = Modifier
						.weight(1F)
						.padding(5.dp)
						.onFocusChanged { focusState: FocusState ->
							if (focusState.isFocused.not() && textFieldValueState.value.selection.length > 0)
								// Collapses the selection to a cursor at 0 when focus is lost, so
								// no highlighted range stays visible.
								textFieldValueState.value = textFieldValueState.value.copy(selection = TextRange(0))
						},
					enabled = enabled,
					readOnly = readOnly,
					textStyle = basicTextFieldTextStyle,
					keyboardOptions = keyboardOptions,
					keyboardActions = keyboardActions,
					singleLine = true
				)
			}
		}
	}
}
