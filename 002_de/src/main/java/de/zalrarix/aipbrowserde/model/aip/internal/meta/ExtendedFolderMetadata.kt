/*
 * Pairs a core FolderMetadata with the ExtendedMetadata properties and an aerodrome flag, where
 * the ICAO extracts and ARP location may be null.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.internal.ICAOExtracts

data class ExtendedFolderMetadata(
  override val aipVariant: AIPVariant,
  override val icaoExtracts: ICAOExtracts?,
  override val arpLocation: GeoPoint?,
  val coreFolderMetadata: FolderMetadata,
  val isAerodromeFolder: Boolean
) : ExtendedMetadata
