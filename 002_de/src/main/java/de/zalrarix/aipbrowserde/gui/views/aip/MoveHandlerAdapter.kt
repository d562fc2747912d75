package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.mpdocview.core.MoveHandler

// Wraps a Kotlin function as a mpdocview MoveHandler; equality follows the wrapped function.
private fun moveHandlerAdapter(
    function: (deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int) -> Boolean,
): MoveHandler = MoveHandler(function)
