package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModel

/**
 * Content of a lazy list item showing a clickable [suggestion]. Clicking it selects the first
 * matching page, clears the entered text and closes the selection popup.
 */
@Composable
fun LazyItemScope.SuggestionItem(
  suggestion: String,
  viewModel: AIPTreeViewModel,
  selectedText: MutableState<TextFieldValue>,
  valid: MutableState<Boolean>,
  selectionPopupExpanded: MutableState<Boolean>
) {

  // Keyed on viewModel and suggestion, so an item reused for another suggestion gets a new
  // handler. Otherwise the lambda stays the same instance across recompositions.
  val onClick = remember(viewModel, suggestion) {
    {
      viewModel.selectFirstMatch(suggestion)
      // After selecting, the input is reset to empty and marked valid, and the popup holding this
      // list is closed.
      selectedText.value = TextFieldValue("")
      selectionPopupExpanded.value = false
      valid.value = true
    }
  }

  Text(
    text = suggestion,
    modifier = Modifier
      .padding(5.dp)
      .clickable(onClick = onClick)
  )
}
