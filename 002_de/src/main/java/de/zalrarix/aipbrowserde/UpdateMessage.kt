/*
 * Pairs a counter with a message text, serializable through kotlinx.serialization.
 */
package de.zalrarix.aipbrowserde

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMessage(val counter: Int, val message: String)
