/*
 * The prefix is the first letter of permanent ids of that type.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

enum class AIPType(val prefix: String) {
  VFR("V"),
  IFR("I")
}
