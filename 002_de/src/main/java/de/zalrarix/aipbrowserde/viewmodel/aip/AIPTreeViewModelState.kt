/*
 * Holds an immutable snapshot of the AIP tree view model's flags, device, language, model
 * selection and optional root reference. As a data class it compares by value and can be copied
 * with changes.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection

data class AIPTreeViewModelState(
    val isEnabled: Boolean,
    val isBusy: Boolean,
    val primaryDevice: PrimaryDevice,
    val language: AIPLang,
    val selection: AIPModelSelection,
    val selectOnlyAerodromePages: Boolean,
    val showFilterOption: Boolean,
    val showOnlyPagesWithOutdatedGeoRef: Boolean,
    val rootReference: AIPReference?
) {
    val isNotBusy: Boolean get() = !isBusy
}
