/*
 * Pairs x and y IntRanges as a 2D block of indices, with inclusive sizes and emptiness checks.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import kotlin.ranges.IntRange

data class _IndexRange(
    val x: IntRange,
    val y: IntRange,
) {
    /**
     * Inclusive count, so 2..5 gives 4.
     */
    val sizeX: Int get() = x.last - x.first + 1
    val sizeY: Int get() = y.last - y.first + 1
    val isEmpty get() = x.isEmpty() || y.isEmpty()
    val isNotEmpty get() = !isEmpty
}
