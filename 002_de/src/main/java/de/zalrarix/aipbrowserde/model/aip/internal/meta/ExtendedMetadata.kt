/*
 * Declares what every extended metadata type exposes: an AIP variant that is always present, plus
 * ICAO extracts and an ARP location that may be null.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts

interface ExtendedMetadata {
  val aipVariant: AIPVariant
  val icaoExtracts: ICAOExtracts?
  val arpLocation: GeoPoint?
}
