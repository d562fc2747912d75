package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.GeoShape
import de.zalrarix.aipbrowserde.model.aip.internal.tripKitConfigVersion
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.ChartsConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.PagesConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitType
import de.zalrarix.core.store.KeyValueStore
import kotlinx.collections.immutable.PersistentMap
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

class TripKitViewModel(
    private val scope: CoroutineScope
): KoinComponent {
    private val aipModel: AIPModel by inject()
    private val keyValueStore: KeyValueStore by inject()

    private val _viewModelState: MutableStateFlow<TripKitViewModelState>
    val viewModelState: StateFlow<TripKitViewModelState>

    private fun kvsChapterKeyFor(chapter: AIPTopLevelChapter): String {
        // The key has the form "<prefix>_<variant>_<chapter>", so each AIP variant keeps its own
        // chapter selection. The variant is read from the model state at call time.
        return "${AIP_PDF_EXPORT_CHAPTERS_KEY_PREFIX}_${aipModel.aipModelState.value.aipVariant.name}_${chapter.name}"
    }

    private fun includableReferences(): PersistentMap<AIPTopLevelChapter, AIPTopLevelChapterReference> {
        // Starts from the defaults and overrides only the chapters that have a stored value. A
        // chapter without a stored boolean keeps its default.
        var includableReferences = includableReferenceDefaults(aipModel)
        for (chapter in includableReferences.keys) {
            val set = keyValueStore.getBooleanOrNull(kvsChapterKeyFor(chapter))
            if (set != null) {
                includableReferences = includableReferences.setIncluded(
                    chapter = chapter,
                    included = set
                )
            }
        }
        return includableReferences
    }

    fun setTarget(target: TripKitTarget) {
        // Persisted first so the choice is restored by init on the next start.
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

    suspend fun exportTripKit(
        progress: TripKitExportProgressHandler
    ) {
        // Target and region selection are read once from the current state, so later changes do
        // not affect an export already started.
        aipModel.exportTripKit(
            tripKitConfig = createTripKitConfig(
                target = viewModelState.value.target,
                regionSelection = viewModelState.value.regionSelection
            ),
            progress = progress
        )
    }

    private fun createTripKitConfig(
        target: TripKitTarget,
        regionSelection: TripKitRegionSelection
    ): TripKitConfig {
        // Inside this block `this` is the AIP variant, so the titles and texts embed its string
        // form. For example, a target with display name X gives "AIP <variant> Germany - X".
        return with(aipModel.aipModelState.value.aipVariant) {
            fun coveredArea(): List<GeoShape> =
                regionSelection.selectedRegions.map { region -> region.area }

            // The `when` is used as the return value, so every TripKitTarget constant needs its
            // own branch here.
            when (target) {
                // Produces chart output only, exported as several files.
                TripKitTarget.ENROUTE -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        title = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        metadataAuthor = "AIP $this DE",
                        tripKitType = TripKitType.NATIVE,
                        chartsConfig = ChartsConfig(
                            forCoverage = coveredArea()
                        ),
                        singleFileExport = false
                    )
                }

                // Charts use the "vfrnav" file name format, include all charts for the covered
                // area, and are exported as a single file.
                TripKitTarget.VFRNAV -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        title = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        metadataAuthor = "AIP $this DE",
                        tripKitType = TripKitType.NATIVE,
                        chartsConfig = ChartsConfig(
                            forCoverage = coveredArea(),
                            pagesFileNameFormat = "vfrnav",
                            includeAllChartsForCoverage = true
                        ),
                        singleFileExport = true
                    )
                }

                // This is the only target of type FFCP. It carries both charts and pages for the
                // same covered area. The area is built twice but from the same selection.
                TripKitTarget.FOREFLIGHT -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        title = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        metadataAuthor = "AIP $this DE",
                        tripKitType = TripKitType.FFCP,
                        chartsConfig = ChartsConfig(
                            forCoverage = coveredArea()
                        ),
                        singleFileExport = false,
                        pagesConfig = PagesConfig(
                            forCoverage = coveredArea()
                        )
                    )
                }

                // Produces pages only, as separate PDFs that are not merged, exported as a single
                // file.
                TripKitTarget.SKYDEMON -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        title = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        metadataAuthor = "AIP $this DE",
                        tripKitType = TripKitType.NATIVE,
                        pagesConfig = PagesConfig(
                            forCoverage = coveredArea(),
                            pagesFileNameFormat = "pdf",
                            mergePages = false
                        ),
                        singleFileExport = true
                    )
                }

                // Same as SKYDEMON, but also includes all charts.
                TripKitTarget.FLYISFUN -> {
                    TripKitConfig(
                        version = tripKitConfigVersion.toString(),
                        aipVariant = this,
                        title = "AIP $this Germany - ${target.displayName}",
                        description = "AIP $this of the selected regions (${regionSelection.selectedRegionNames}) of Germany",
                        metadataAuthor = "AIP $this DE",
                        tripKitType = TripKitType.NATIVE,
                        pagesConfig = PagesConfig(
                            forCoverage = coveredArea(),
                            pagesFileNameFormat = "pdf",
                            mergePages = false,
                            includeAllCharts = true
                        ),
                        singleFileExport = true
                    )
                }
            }
        }
    }

    fun setChapterIncluded(
        chapter: AIPTopLevelChapter,
        included: Boolean
    ) {
        // Written under the key of the variant that is current now, so the choice applies only to
        // that variant.
        keyValueStore.putBoolean(
            key = kvsChapterKeyFor(chapter),
            value = included
        )
        _viewModelState.update { state ->
            state.copy(
                includableReferences = state.includableReferences.setIncluded(
                    chapter = chapter,
                    included = included
                )
            )
        }
    }

    init {
        val aipState = aipModel.aipModelState.value
        // The backing flow is assigned before the public view of it. Target and region selection
        // are then applied as separate updates, so the state keeps its defaults when nothing was
        // stored.
        _viewModelState = MutableStateFlow(
            TripKitViewModelState(
                isUpdatingDatabase = aipState.isUpdatingDatabase,
                aipVariant = aipState.aipVariant,
                includableReferences = includableReferences()
            )
        )
        viewModelState = _viewModelState.asStateFlow()
        // The stored string is the enum name written by setTarget, so valueOf maps it back to the
        // same constant.
        keyValueStore.getStringOrNull(TRIP_KIT_TARGET_KEY)?.let { target ->
            _viewModelState.update { state ->
                state.copy(
                    target = TripKitTarget.valueOf(target)
                )
            }
        }
        // Stored as JSON by setRegions and decoded with the same serializer.
        keyValueStore.getStringOrNull(TRIP_KIT_REGION_SELECTION_KEY)?.let { regionSelection ->
            _viewModelState.update { state ->
                state.copy(
                    regionSelection = Json.decodeFromString<TripKitRegionSelection>(regionSelection)
                )
            }
        }
        // Follow the model state; a changed AIP variant reloads the stored chapter selection.
        scope.launch {
            // The chapter selection is stored per variant, so only a variant change reloads it;
            // otherwise just the update flag is copied and the user's current selection is kept.
            aipModel.aipModelState.collect { newState ->
                _viewModelState.update { oldState ->
                    if (oldState.aipVariant == newState.aipVariant) {
                        oldState.copy(
                            isUpdatingDatabase = newState.isUpdatingDatabase
                        )
                    } else {
                        oldState.copy(
                            isUpdatingDatabase = newState.isUpdatingDatabase,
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
