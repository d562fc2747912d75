/*
 * Immutable set of application identity and version strings; kotlinx.serialization decoding
 * requires every field, since none has a default.
 */
package de.zalrarix.aipbrowserde.model

import kotlinx.serialization.Serializable

@Serializable
data class Release(
  val vendor: String,
  val appname: String,
  val copyright: String,
  val version: String,
  val build: String,
)
