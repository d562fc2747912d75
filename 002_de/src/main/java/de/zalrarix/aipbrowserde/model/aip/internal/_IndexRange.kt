/*
 * Two-axis index range that is empty when either axis is empty; sizes count both ends, so 2..4
 * gives 3.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

internal data class _IndexRange(
    val x: IntRange,
    val y: IntRange,
) {

    fun isEmpty(): Boolean = x.isEmpty() || y.isEmpty()
    fun isNotEmpty(): Boolean = !isEmpty()
    val sizeX: Int get() = x.last - x.first + 1
    val sizeY: Int get() = y.last - y.first + 1

}
