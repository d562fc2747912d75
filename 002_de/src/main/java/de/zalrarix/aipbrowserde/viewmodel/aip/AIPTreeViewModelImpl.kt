/*
 * Merges the AIP model's and app model's state flows with a local filter flag into one
 * AIPTreeViewModelState, and passes each tree action straight to the AIPModel. combine recomputes
 * the state whenever any of the three flows emits. stateIn shares the result eagerly on the
 * caller's scope plus a child SupervisorJob, so collection starts at construction and ends when
 * dispose cancels that job or the scope ends.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.AppModelState
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.plus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The tree's state follows the AIP model and the app model; the outdated-georeference filter is
 * the one value kept here, and it is offered only in developer mode.
 */
class AIPTreeViewModelImpl(scope: CoroutineScope) : AIPTreeViewModel, KoinComponent {
    private val appModel: AppModel by inject()
    private val aipModel: AIPModel by inject()

    /**
     * Child of the scope's Job, so it ends with the scope. Cancelling it in dispose stops only
     * this view model's collection, not the caller's scope.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val showOnlyPagesWithOutdatedGeoRef = MutableStateFlow(false)

    /**
     * The initial value is built from the models' current values with the filter off, so readers
     * get a complete state before combine first emits.
     */
    override val viewModelState: StateFlow<AIPTreeViewModelState> =
        combine(aipModel.aipModelState, appModel.appModelState, showOnlyPagesWithOutdatedGeoRef, ::toViewModelState)
            .stateIn(
                scope + job,
                SharingStarted.Eagerly,
                toViewModelState(aipModel.aipModelState.value, appModel.appModelState.value, false)
            )

    /**
     * The filter only counts in developer mode: (developerMode false, flag true) gives false,
     * while (true, true) gives true. The tree is enabled once a root reference exists.
     */
    private fun toViewModelState(aip: AIPModelState, app: AppModelState, showOnlyOutdated: Boolean) =
        AIPTreeViewModelState(
            isEnabled = aip.rootReference != null,
            isBusy = aip.isUpdatingDatabase,
            primaryDevice = app.primaryDevice,
            language = aip.language,
            selection = aip.selection,
            selectOnlyAerodromePages = aip.selectOnlyAerodromePages,
            showFilterOption = aip.developerMode,
            showOnlyPagesWithOutdatedGeoRef = aip.developerMode && showOnlyOutdated,
            rootReference = aip.rootReference
        )

    override fun selectFirstMatch(pattern: String) = aipModel.selectFirstMatch(pattern)

    override fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference> =
        aipModel.getReferencesForPattern(pattern, maxNumReferences)

    override fun select(reference: AIPReference?) = aipModel.select(reference)

    override fun setSelectOnlyAerodromePages(value: Boolean) = aipModel.setSelectOnlyAerodromePages(value)

    /**
     * The only writer of the local flag; the new value reaches viewModelState through combine.
     */
    override fun setShowOnlyPagesWithOutdatedGeoRef(value: Boolean) {
        showOnlyPagesWithOutdatedGeoRef.value = value
    }

    override fun getThumbnailImage(id: String): ByteArray? = aipModel.getThumbnailImage(id)

    override fun getChildReferencesOfFolder(folderId: String): List<AIPReference> =
        aipModel.getChildReferencesOfFolder(folderId)

    override fun dispose() {
        job.cancel()
    }
}
