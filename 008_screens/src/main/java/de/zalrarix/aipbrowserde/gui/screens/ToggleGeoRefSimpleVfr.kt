/*
 * Writes to the model the inverse of geoRefSimpleVfr as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefSimpleVfr(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefSimpleVfr = !aip.geoRefSimpleVfr
        }
    }
}
