/*
 * Feeds a BatchProgressHandlerImpl one progress step, one model warning and then a negative
 * counter, and checks the resulting progress events. The warning keeps its type and its title as
 * context, and only the negative counter produces an ERROR event.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.core.progress.ProgressEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BatchProgressHandlerImplTest {
    @Test
    fun `model messages keep their type and title, a negative counter is an error that the batch check sees`() {
        val handler = BatchProgressHandlerImpl("kit")
        handler.progress(3, "step")
        handler.addMessage(AIPModelMessageType.WARNING, "Trip-Kit export", "careful")
        assertTrue(handler.progressEvents.none { it.type == ProgressEventType.ERROR })
        // The warning is at index 1 because the progress call before it produced event 0.
        assertEquals(ProgressEventType.WARNING, handler.progressEvents[1].type)
        assertEquals("Trip-Kit export", handler.progressEvents[1].context)

        handler.progress(-1, "failed")
        assertFalse(handler.progressEvents.none { it.type == ProgressEventType.ERROR })
    }
}
