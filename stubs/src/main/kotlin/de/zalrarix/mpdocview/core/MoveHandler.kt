// A plain stand-in for the maker's rendering engine de.zalrarix.mpdocview: the drag callback of a DocView.
package de.zalrarix.mpdocview.core

/**
 * Gets each drag step on a DocView at the pointer, in view pixels (device) and in painter pixels, with an id that is
 * new for each drag. Returns `true` when it took the step; then the view does not pan. Equal when the functions are.
 */
data class MoveHandler(
    val onMove: (deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int) -> Boolean,
)
