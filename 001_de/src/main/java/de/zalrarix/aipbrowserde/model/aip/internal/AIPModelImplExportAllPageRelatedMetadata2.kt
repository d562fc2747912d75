/*
 * Wraps one AIPModelImpl so that its addMessage can be passed as a three-argument function value.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import kotlin.jvm.functions.Function3

// Bound reference to AIPModelImpl.addMessage.
internal class AIPModelImplExportAllPageRelatedMetadata2(private val receiver: AIPModelImpl):
    Function3<AIPModelMessageType,String,String,Unit> {
    override fun invoke(p0: AIPModelMessageType, p1: String, p2: String) {
        // The arguments reach addMessage unchanged and in the same order.
        receiver.addMessage(p0, p1, p2)
    }
}
