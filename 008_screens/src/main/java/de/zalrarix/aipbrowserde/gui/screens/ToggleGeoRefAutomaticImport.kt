/*
 * Writes to the model the inverse of geoRefAutomaticImport as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefAutomaticImport(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefAutomaticImport = !aip.geoRefAutomaticImport
        }
    }
}
