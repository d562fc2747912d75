/*
 * Holds one immutable snapshot of the AIP model state. Every field has a default, so calling the
 * constructor with no arguments gives a starting state that is marked as still updating its
 * database and that has no effective date or root reference.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf

/**
 * Changes are made with copy(). Its defaults are the current values, so copy() keeps the old
 * lastStateUpdate unless a new one is passed. The persistent collections stay immutable across
 * copies.
 */
data class AIPModelState(
    val lastStateUpdate: Instant = Clock.System.now(),		// when this state was created
	val isUpdatingDatabase: Boolean = true,
	val aipVariant: AIPVariant = AIPVariant.VFR,
	val currentEffectiveIsoDate: String? = null, 		// effective date, ISO formatted
	val rootReference: AIPReference? = null,

	val geoRefVfrNav: Boolean = true,
	val geoRefSimpleVfr: Boolean = true,
	val geoRefEsri: Boolean = false,
	val geoRefTiff: Boolean = false,
	val geoRefPdf: Boolean = false,
	val geoRefMpCoPilot: Boolean = false,
	val geoRefPreTransformImages: Boolean = false,
	val geoRefOverwriteOnImport: Boolean = true,
	val geoRefAutomaticImport: Boolean = true,

	val language: AIPLang = AIPLang.EN,
	val selectOnlyAerodromePages: Boolean = false,
	val selection: AIPModelSelection = AIPModelSelection(),

	val aerodromeLocations: ImmutableMap<String, AerodromeLocation> = persistentMapOf(),

	// AIPModel messages
	val messages: PersistentList<AIPModelMessage> = persistentListOf(),

	val developerMode: Boolean = false,
	val userDefinedExportDir: String? = null
)
