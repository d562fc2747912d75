package de.zalrarix.aipbrowserde.gui.screens.common

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.core.progress.ProgressEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock

class BatchProgressHandlerImplTest {
    @Test
    fun `events are recorded, errors are seen by the batch check, the terminal event is kept`() {
        val handler = BatchProgressHandlerImpl("kit")
        handler.progress(3, "step")
        handler.addMessage(AIPModelMessageType.WARNING, "Trip-Kit export", "careful")
        assertTrue(handler.progressEvents.none { it.type == ProgressEventType.ERROR })
        assertEquals(ProgressEventType.WARNING, handler.progressEvents[1].type)
        assertEquals("Trip-Kit export", handler.progressEvents[1].context)
        assertNull(handler.terminalProgressEvent)

        handler.progress(-1, "failed")
        // the exporters' closing call: three arguments, through the handler's own override
        handler.setProgress(ProgressEventType.TERMINAL, "finished", Clock.System.now())
        assertFalse(handler.progressEvents.none { it.type == ProgressEventType.ERROR })
        assertEquals("finished", handler.terminalProgressEvent?.message)
        assertEquals(4, handler.progressEvents.size)
    }
}
