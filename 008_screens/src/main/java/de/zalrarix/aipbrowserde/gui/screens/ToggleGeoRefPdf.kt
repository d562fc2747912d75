/*
 * Writes to the model the inverse of geoRefPdf as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefPdf(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefPdf = !aip.geoRefPdf
        }
    }
}
