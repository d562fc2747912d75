package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.ImmutableList

/**
 * Pairs a selection with the messages produced while making it.
 */
data class SelectionResult(val selection: AIPModelSelection, val messages: ImmutableList<AIPModelMessage>)
