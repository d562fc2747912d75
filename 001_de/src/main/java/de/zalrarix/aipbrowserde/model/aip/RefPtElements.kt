/*
 * Holds editable field values for one reference point, with longitude and latitude as
 * DMSFormatter-based degree fields and pixel x and y as integer fields. Each field starts from the
 * optional GeoRefPoint and is checked by its matching Validator method.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.core.gis.DMSFormat
import de.zalrarix.core.gis.DMSFormatter
import kotlin.math.roundToInt

class RefPtElements(refPt: GeoRefPoint?, validator: Validator) {

    private val lonFormatter = DMSFormatter(DMSFormat.III, 0, 3)
    private val latFormatter = DMSFormatter(DMSFormat.III, 0, 2)

    val refPtLonDeg = DMTextFieldValue(
        lonFormatter,
        refPt?.longitude,
        validator::refPtLonDegIsValid
    )

    val refPtLatDeg = DMTextFieldValue(
        latFormatter,
        refPt?.latitude,
        validator::refPtLatDegIsValid
    )

    /**
     * Pixel coordinates are rounded to the nearest Int, and a null point passes null.
     */
    val refPtX = IntTextFieldValue(
        refPt?.x?.roundToInt(),
        validator::refPtXIsValid
    )

    val refPtY = IntTextFieldValue(
        refPt?.y?.roundToInt(),
        validator::refPtYIsValid
    )

    /**
     * Reads each field's current stateFlow value, so the result follows edits as they happen. All
     * four fields must pass.
     */
    val isValid: Boolean get() {
        return refPtLonDeg.stateFlow.value.isValid &&
            refPtLatDeg.stateFlow.value.isValid &&
            refPtX.stateFlow.value.isValid &&
            refPtY.stateFlow.value.isValid

    }

}
