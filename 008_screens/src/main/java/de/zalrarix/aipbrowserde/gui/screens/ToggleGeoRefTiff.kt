/*
 * Writes to the model the inverse of geoRefTiff as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefTiff(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefTiff = !aip.geoRefTiff
        }
    }
}
