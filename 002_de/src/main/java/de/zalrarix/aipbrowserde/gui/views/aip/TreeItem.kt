/*
 * One tree row's data: reference, nesting level, selection flag, index, key and optional image
 * bytes.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.AIPReference

data class TreeItem (
    val reference: AIPReference,
    val level: Int,
    val isSelected: Boolean,
    val index: Int,
    val key: String,
    val image: ByteArray?,
)
