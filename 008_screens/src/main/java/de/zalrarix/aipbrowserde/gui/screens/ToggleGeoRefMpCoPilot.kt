/*
 * Writes to the model the inverse of geoRefMpCoPilot as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefMpCoPilot(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefMpCoPilot = !aip.geoRefMpCoPilot
        }
    }
}
