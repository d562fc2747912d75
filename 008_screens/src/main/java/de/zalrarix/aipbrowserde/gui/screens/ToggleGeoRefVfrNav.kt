/*
 * Writes to the model the inverse of geoRefVfrNav as last collected in the screen state.
 */
package de.zalrarix.aipbrowserde.gui.screens

internal class ToggleGeoRefVfrNav(
    private val screen: SettingsScreenState
) : () -> Unit {
    override fun invoke() {
        with(screen) {
            aipModel.geoRefVfrNav = !aip.geoRefVfrNav
        }
    }
}
