/*
 * Pairs a message text with an integer counter; kotlinx.serialization decoding requires both
 * fields, since neither has a default.
 */
package de.zalrarix.aipbrowserde.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMessage(
  val counter: Int,
  val message: String,
)
