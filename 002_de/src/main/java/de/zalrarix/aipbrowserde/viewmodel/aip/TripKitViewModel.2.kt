package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.buildPersistentMap

private const val TRIP_KIT_TARGET_KEY = "TripKitTarget"

private const val TRIP_KIT_REGION_SELECTION_KEY = "TripKitRegionSelection"

private const val AIP_PDF_EXPORT_CHAPTERS_KEY_PREFIX = "AIPPDFExportChapters"

/**
 * Builds the default includable-references map based on the AIP variant in the current model state.
 */
private fun AIPModel.includableReferenceDefaults():
	PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> = buildPersistentMap {
	// The variant selects which title set is looked up; each !! throws if the model has no
	// reference with exactly that title.
	if (aipModelState.value.aipVariant == AIPVariant.VFR) {
		put(
			AIPTopLevelChapter.GEN,
			AIPTopLevelChapterReference(getReferenceForTitle("GEN General Information")!!)
		)
		put(
			AIPTopLevelChapter.ENR,
			AIPTopLevelChapterReference(getReferenceForTitle("ENR Enroute Information")!!)
		)
		put(
			AIPTopLevelChapter.AD, AIPTopLevelChapterReference(getReferenceForTitle("AD Aerodromes")!!)
		)
		// HEL is the only chapter added with included set to false, and it exists only in the VFR
		// map.
		put(
			AIPTopLevelChapter.HEL,
			AIPTopLevelChapterReference(getReferenceForTitle("HEL AD Helicopter Aerodromes")!!, false)
		)
		put(
			AIPTopLevelChapter.AIC,
			AIPTopLevelChapterReference(getReferenceForTitle("AIC Aeronautical Information Circulars")!!)
		)
		put(
			AIPTopLevelChapter.SUP,
			AIPTopLevelChapterReference(getReferenceForTitle("SUP Supplements")!!)
		)
	} else {
		put(
			AIPTopLevelChapter.GEN,
			AIPTopLevelChapterReference(getReferenceForTitle("GEN General")!!)
		)
		put(
			AIPTopLevelChapter.ENR,
			AIPTopLevelChapterReference(getReferenceForTitle("ENR Enroute")!!)
		)
		put(
			AIPTopLevelChapter.AD,
			AIPTopLevelChapterReference(getReferenceForTitle("AD Aerodromes")!!)
		)
		put(
			AIPTopLevelChapter.AIC,
			AIPTopLevelChapterReference(getReferenceForTitle("AIC")!!)
		)
		put(
			AIPTopLevelChapter.SUP,
			AIPTopLevelChapterReference(getReferenceForTitle("SUP")!!)
		)
	}
}

/**
 * Returns a new includable-references map with the entry for [key] updated to reflect [included].
 *
 * Behaves like [kotlinx.collections.immutable.PersistentMap.put] but preserves the existing
 * [AIPTopLevelChapterReference.reference] for the key.
 */
private fun PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference>.setIncluded(
	key: AIPTopLevelChapter,
	included: Boolean,
): PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> = builder().run {
	// Throws NullPointerException when key has no entry, so only chapters already in the map can
	// be toggled; copy keeps the existing reference.
	put(key, get(key)!!.copy(included = included))
	build()
}
