/*
 * Wraps addMessage of an AIPModelImpl as a three-argument function value, forwarding message type,
 * title and text unchanged.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

internal class AddMessageReference4(private val receiver: AIPModelImpl) : Function3<AIPModelMessageType, String, String, Unit> {
    override fun invoke(p1: AIPModelMessageType, p2: String, p3: String) = receiver.addMessage(p1, p2, p3)
}
