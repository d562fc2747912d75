/*
 * Bundles one AIPModelSelection with an immutable list of AIPModelMessage entries.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.ImmutableList

data class SelectionResult(
    val selection: AIPModelSelection,
    val messages: ImmutableList<AIPModelMessage>
)
