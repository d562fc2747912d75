/*
 * Writes to the model the inverse of geoRefOverwriteOnImport as last collected in the screen
 * state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefOverwriteOnImport(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefOverwriteOnImport = !aip.geoRefOverwriteOnImport
        }
    }
}
