/*
 * Holds an immutable snapshot of the page viewer state, published through
 * AIPPageViewModel.viewModelState. Every field is a val, so any change needs a new instance, for
 * example through copy.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.PageGeoReferenceEditor

data class AIPPageViewModelState(
    val aipVariant: AIPVariant,
    val isUpdatingDatabase: Boolean,
    val primaryDevice: PrimaryDevice,
    val selection: AIPModelSelection,
    val editor: PageGeoReferenceEditor,
    val showGeoRefEditor: Boolean,
    val showMap: Boolean,
    val mapSelection: String,
    val showChartOverlay: Boolean
)
