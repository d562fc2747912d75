/*
 * Writes to the model the inverse of geoRefEsri as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefEsri(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefEsri = !aip.geoRefEsri
        }
    }
}
