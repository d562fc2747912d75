/*
 * Holds the trip-kit export settings for the UI and turns them into a TripKitConfig for
 * AIPModel.exportTripKit. The chosen target, the region selection and the per-chapter include
 * flags are written to KeyValueStore when they change and read back during construction, so they
 * survive restarts. Chapter flags are stored per AIP variant, and the map is rebuilt from defaults
 * plus stored flags whenever the model's variant changes. All state changes go through
 * _viewModelState.update, and a coroutine in the given scope mirrors the model's busy flag and
 * variant into this state.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoShape
import de.zalrarix.aipbrowserde.model.aip.internal.tripKitConfigVersion
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.ChartsConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.PagesConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitType
import de.zalrarix.core.store.KeyValueStore
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The class reads the AIP model state in its initializer and keeps following it for as long as the
 * given scope runs its collecting coroutine.
 */
class TripKitViewModel(
    private val scope: CoroutineScope
): KoinComponent {
    private val aipModel: AIPModel by inject()
    private val keyValueStore: KeyValueStore by inject()

    /**
     * Declared without an initializer; init assigns this and viewModelState, and viewModelState
     * must be assigned after this one because it wraps it.
     */
    private val _viewModelState: MutableStateFlow<TripKitViewModelState>
    val viewModelState: StateFlow<TripKitViewModelState>

    /**
     * The key includes the variant taken from the model at call time, so each variant keeps its
     * own flags; for example, AIPVariant.VFR and chapter GEN give "AIPPDFExportChapters_VFR_GEN".
     */
    private fun kvsChapterKeyFor(chapter: AIPTopLevelChapter): String {
        return "${AIP_PDF_EXPORT_CHAPTERS_KEY_PREFIX}_${aipModel.aipModelState.value.aipVariant.name}_${chapter.name}"
    }

    /**
     * Starts from the variant's defaults and overrides a chapter's flag only where a stored
     * boolean exists. Only the default keys are looped over, so stored flags for chapters missing
     * from the current variant, such as HEL outside VFR, are never read.
     */
    private fun includableReferences(): PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> {
        var includableReferences = aipModel.includableReferenceDefaults()
        for (chapter in includableReferences.keys) {
            val set = keyValueStore.getBooleanOrNull(kvsChapterKeyFor(chapter))
            if (set != null) {
                includableReferences = includableReferences.setIncluded(
                    key = chapter,
                    included = set
                )
            }
        }
        return includableReferences
    }

    /**
     * Stores the enum name; init reads it back with TripKitTarget.valueOf, which throws if the
     * stored text no longer matches a constant.
     */
    fun setTarget(target: TripKitTarget) {
        keyValueStore.putString(
            key = TRIP_KIT_TARGET_KEY,
            value = target.name
        )
        _viewModelState.update { state ->
            state.copy(
                target = target
            )
        }
    }

    /**
     * The selection is stored as JSON and decoded with the same Json instance in init, so
     * TripKitRegionSelection must stay serializable in a compatible shape.
     */
    fun setRegions(regionSelection: TripKitRegionSelection) {
        keyValueStore.putString(
            key = TRIP_KIT_REGION_SELECTION_KEY,
            value = Json.encodeToString(regionSelection)
        )
        _viewModelState.update { state ->
            state.copy(
                regionSelection = regionSelection
            )
        }
    }

    /**
     * Target and regions are read from the state at call time; changes made while the export
     * suspends do not affect the config already built.
     */
    suspend fun exportTripKit(
        progress: TripKitExportProgressHandler
    ) {
        aipModel.exportTripKit(
            tripKitConfig = createTripKitConfig(
                target = viewModelState.value.target,
                regionSelection = viewModelState.value.regionSelection
            ),
            progress = progress
        )
    }

    /**
     * Inside with, this is the current AIP variant, so the templates and aipVariant use that
     * variant. Every branch shares the version, names and abbreviation and differs only in type,
     * charts and pages.
     */
    private fun createTripKitConfig(
        target: TripKitTarget,
        regionSelection: TripKitRegionSelection
    ): TripKitConfig {
        return with(aipModel.aipModelState.value.aipVariant) {
            // Each call maps the selected regions again, so branches that call it twice get two
            // separate lists with the same areas.
            fun coveredArea(): List<GeoShape> =
                regionSelection.selectedRegions.map { region -> region.area }

            // The when is used as an expression over the enum, so adding a TripKitTarget constant
            // does not compile until a branch for it is added here.
            when (target) {
                // Produces chart output only.
                TripKitTarget.ENROUTE -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        name = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        abbreviation = "AIP $this DE",
                        type = TripKitType.NATIVE,
                        charts = ChartsConfig(
                            coveredArea = coveredArea()
                        ),
                    )
                }

                // Charts use the "vfrnav" image format and include all charts for the covered
                // area.
                TripKitTarget.VFRNAV -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        name = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        abbreviation = "AIP $this DE",
                        type = TripKitType.NATIVE,
                        charts = ChartsConfig(
                            coveredArea = coveredArea(),
                            imageFormat = "vfrnav"
                        ),
                    )
                }

                // The only target that uses type FFCP, and one of two that set both charts and
                // pages, with default formats for each.
                TripKitTarget.FOREFLIGHT -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        name = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        abbreviation = "AIP $this DE",
                        type = TripKitType.FFCP,
                        charts = ChartsConfig(
                            coveredArea = coveredArea()
                        ),
                        pages = PagesConfig(
                            coveredArea = coveredArea()
                        )
                    )
                }

                // Produces pages only, as separate PDFs that are not merged.
                TripKitTarget.SKYDEMON -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        name = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        abbreviation = "AIP $this DE",
                        type = TripKitType.NATIVE,
                        pages = PagesConfig(
                            coveredArea = coveredArea(),
                            pageFormat = "pdf",
                            asSingleFile = false
                        ),
                    )
                }

                // Pages are set up as for SKYDEMON, as separate PDF files, and charts are added
                // with the default chart settings.
                TripKitTarget.FLYISFUN -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        name = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        abbreviation = "AIP $this DE",
                        type = TripKitType.NATIVE,
                        pages = PagesConfig(
                            coveredArea = coveredArea(),
                            pageFormat = "pdf",
                            asSingleFile = false
                        ),
                        charts = ChartsConfig(
                            coveredArea = coveredArea()
                        ),
                    )
                }
            }
        }
    }

    /**
     * The flag is stored under the current variant's key. The chapter must be a key in the current
     * map, because setIncluded uses !! on the lookup and throws otherwise.
     */
    fun setChapterIncluded(
        chapter: AIPTopLevelChapter,
        included: Boolean
    ) {
        keyValueStore.putBoolean(
            key = kvsChapterKeyFor(chapter),
            value = included
        )
        _viewModelState.update { state ->
            state.copy(
                includableReferences = state.includableReferences.setIncluded(
                    key = chapter,
                    included = included
                )
            )
        }
    }

    /**
     * The state starts from the model snapshot and the stored chapter flags. Target and regions
     * are then restored only if they were stored; otherwise the state's own defaults stay.
     */
    init {
        val aipState = aipModel.aipModelState.value
        _viewModelState = MutableStateFlow(
            TripKitViewModelState(
                isBusy = aipState.isUpdatingDatabase,
                aipVariant = aipState.aipVariant,
                includableReferences = includableReferences()
            )
        )
        viewModelState = _viewModelState.asStateFlow()
        keyValueStore.getStringOrNull(TRIP_KIT_TARGET_KEY)?.let { target ->
            _viewModelState.update { state ->
                state.copy(
                    target = TripKitTarget.valueOf(target)
                )
            }
        }
        keyValueStore.getStringOrNull(TRIP_KIT_REGION_SELECTION_KEY)?.let { regionSelection ->
            _viewModelState.update { state ->
                state.copy(
                    regionSelection = Json.decodeFromString<TripKitRegionSelection>(regionSelection)
                )
            }
        }
        // Follow the model state; a changed AIP variant reloads the stored chapter selection.
        scope.launch {
            // A StateFlow emits its current value to a new collector first, so the first pass
            // updates at least isBusy. Only a change of variant rebuilds the chapter map, because
            // kvsChapterKeyFor and the defaults both read the new variant from the model.
            aipModel.aipModelState.collect { newState ->
                _viewModelState.update { oldState ->
                    if (oldState.aipVariant == newState.aipVariant) {
                        oldState.copy(
                            isBusy = newState.isUpdatingDatabase
                        )
                    } else {
                        oldState.copy(
                            isBusy = newState.isUpdatingDatabase,
                            aipVariant = newState.aipVariant,
                            includableReferences = includableReferences()
                        )
                    }
                }
            }
        }
    }

    fun dispose() {

    }
}

/**
 * Key for the stored target name.
 */
private const val TRIP_KIT_TARGET_KEY = "TripKitTarget"

/**
 * Key for the JSON-encoded region selection.
 */
private const val TRIP_KIT_REGION_SELECTION_KEY = "TripKitRegionSelection"

/**
 * Prefix of the per-variant, per-chapter include keys built in kvsChapterKeyFor.
 */
private const val AIP_PDF_EXPORT_CHAPTERS_KEY_PREFIX = "AIPPDFExportChapters"

/**
 * Builds the default includable-references map based on the AIP variant in the current model state.
 */
private fun AIPModel.includableReferenceDefaults():
	PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> = persistentMapOf<AIPTopLevelChapter, AIPTopLevelChapterReference>().builder().apply {
	// VFR gives six chapters, including HEL, the only entry built with a second argument, false.
	// Each title must resolve, because the !! throws a NullPointerException if
	// getReferenceForTitle returns null.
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
		// Every other variant gets five chapters with shorter titles and no HEL entry, so
		// setChapterIncluded with HEL throws for these variants.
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
}.build()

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
	// get(key)!! throws if the key is absent. copy changes only included, so the existing
	// reference is kept.
	put(key, get(key)!!.copy(included = included))
	build()
}
