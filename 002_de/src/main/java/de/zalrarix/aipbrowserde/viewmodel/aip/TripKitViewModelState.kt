/*
 * Holds one immutable snapshot of trip kit state, defaulting to not busy, VFR variant, ENROUTE
 * target, a default region selection and no includable chapter references.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * As a data class, changes are made through copy, and the persistent map keeps references
 * unchanged across snapshots.
 */
data class TripKitViewModelState(
	val isBusy: Boolean = false,

	val aipVariant: AIPVariant = AIPVariant.VFR,

	val target: TripKitTarget = TripKitTarget.ENROUTE,

	val regionSelection: TripKitRegionSelection = TripKitRegionSelection(),

	val includableReferences: PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> = persistentMapOf(),
) {
	/**
	 * True when the ViewModel is not actively performing a background operation.
	 */
	val isNotBusy get() = !isBusy
}
