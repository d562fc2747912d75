/*
 * Builds, from an AIPModel, a map from each top-level chapter to its reference, choosing the
 * chapter titles by the model's current variant. setIncluded then derives updated maps from it,
 * changing one chapter's included flag at a time.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * Reads the variant once from aipModel.aipModelState.value. VFR gets six entries with longer
 * titles, including HEL; any other variant gets five, without HEL. Each title lookup is forced
 * with !!, so a title the model lacks throws NullPointerException instead of leaving that key out.
 */
internal fun includableReferences(
    aipModel: AIPModel
): PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> = if (
    aipModel.aipModelState.value.aipVariant == AIPVariant.VFR
)
    /**
     * HEL is the only entry given false as a second constructor argument; the other entries use
     * the constructor's default.
     */
    persistentMapOf(
        AIPTopLevelChapter.GEN to AIPTopLevelChapterReference(
            aipModel.getReferenceForTitle(
                "GEN General Information"
            )!!
        ),
        AIPTopLevelChapter.ENR to AIPTopLevelChapterReference(
            aipModel.getReferenceForTitle(
                "ENR Enroute Information"
            )!!
        ),
        AIPTopLevelChapter.AD to AIPTopLevelChapterReference(
            aipModel.getReferenceForTitle(
                "AD Aerodromes"
            )!!
        ),
        AIPTopLevelChapter.HEL to AIPTopLevelChapterReference(
            aipModel.getReferenceForTitle(
                "HEL AD Helicopter Aerodromes"
            )!!, false
        ),
        AIPTopLevelChapter.AIC to AIPTopLevelChapterReference(
            aipModel.getReferenceForTitle(
                "AIC Aeronautical Information Circulars"
            )!!
        ),
        AIPTopLevelChapter.SUP to AIPTopLevelChapterReference(
            aipModel.getReferenceForTitle(
                "SUP Supplements"
            )!!
        ),
    ) else persistentMapOf(
    AIPTopLevelChapter.GEN to AIPTopLevelChapterReference(
        aipModel.getReferenceForTitle(
            "GEN General"
        )!!
    ),
    AIPTopLevelChapter.ENR to AIPTopLevelChapterReference(
        aipModel.getReferenceForTitle(
            "ENR Enroute"
        )!!
    ),
    AIPTopLevelChapter.AD to AIPTopLevelChapterReference(
        aipModel.getReferenceForTitle(
            "AD Aerodromes"
        )!!
    ),
    AIPTopLevelChapter.AIC to AIPTopLevelChapterReference(
        aipModel.getReferenceForTitle(
            "AIC"
        )!!
    ),
    AIPTopLevelChapter.SUP to AIPTopLevelChapterReference(
        aipModel.getReferenceForTitle(
            "SUP"
        )!!
    ),
)

/**
 * Returns a new PersistentMap and leaves the input unchanged. The key must already be present, or
 * the !! throws; for example, passing HEL with a non-VFR map from includableReferences throws.
 */
internal fun setIncluded(
    map: PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference>,
    key: AIPTopLevelChapter,
    included: Boolean
): PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> {
    val entry = map[key]!!
    // copy keeps the entry's other fields and replaces only included.
    return map.put(
        key, entry.copy(included = included)
    )
}
