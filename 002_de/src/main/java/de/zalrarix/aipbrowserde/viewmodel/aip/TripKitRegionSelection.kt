/*
 * Records which of the six TripKitRegion entries are chosen, as independent flags. Lists and
 * comma-separated strings are recomputed from those flags on every access.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import kotlinx.serialization.Serializable

/**
 * Every flag defaults to false, so a serialized form that lacks a field decodes as not selected.
 */
@Serializable
data class TripKitRegionSelection(
    val nw: Boolean = false,
    val ne: Boolean = false,
    val mw: Boolean = false,
    val me: Boolean = false,
    val sw: Boolean = false,
    val se: Boolean = false
) {
    val isNotEmpty: Boolean
        get() {
            return nw || ne || mw || me || sw || se
        }

    val isEmpty: Boolean get() = !isNotEmpty

    /**
     * Regions follow the enum's fixed order, not the order they were picked: with nw and se set
     * this gives [NW, SE].
     */
    val selectedRegions: List<TripKitRegion>
        get() {
            return listOfNotNull(
                //@formatter:off
                TripKitRegion.NW.takeIf { nw },
                TripKitRegion.NE.takeIf { ne },
                TripKitRegion.MW.takeIf { mw },
                TripKitRegion.ME.takeIf { me },
                TripKitRegion.SW.takeIf { sw },
                TripKitRegion.SE.takeIf { se },
                //@formatter:on
            )
        }

    /**
     * Uses joinToString's default ", " separator, so nw and se give "NW, SE", and no selection
     * gives an empty string.
     */
    val selectedRegionNames: String
        get() {
            return selectedRegions.joinToString { it.name }
        }

    val selectedRegionDisplayNames: String
        get() {
            return selectedRegions.joinToString { it.displayName }
        }
}
