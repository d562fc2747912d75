/*
 * Builds the four editable reference-point fields (longitude, latitude, pixel X, pixel Y) from an
 * optional GeoRefPoint. Each field takes its check from the shared Validator, and isValid combines
 * the fields' current states. A null refPt leaves every field without an initial value.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.core.gis.DMSFormat
import de.zalrarix.core.gis.DMSFormatter
import kotlin.math.roundToInt

class RefPtElements(
    refPt: GeoRefPoint?,
    validator: Validator
) {
    /**
     * The longitude and latitude formatters differ only in their last argument.
     */
    private val lonFormatter = DMSFormatter(DMSFormat.III, 0, 3)
    private val latFormatter = DMSFormatter(DMSFormat.III, 0, 2)

    val refPtLonDeg = DMTextFieldValue(
        formatter = lonFormatter,
        initialValue = refPt?.let { it.longitude },
        isValid = validator::refPtLonDegIsValid
    )
    val refPtLatDeg = DMTextFieldValue(
        formatter = latFormatter,
        initialValue = refPt?.let { it.latitude },
        validator::refPtLatDegIsValid
    )
    /**
     * The pixel coordinates are rounded to the nearest Int, so an x of 12.6 starts as 13.
     */
    val refPtX = IntTextFieldValue(
        initialValue = refPt?.let { it.x.roundToInt() },
        validator::refPtXIsValid
    )
    val refPtY = IntTextFieldValue(
        initialValue = refPt?.let { it.y.roundToInt() },
        validator::refPtYIsValid
    )

    /**
     * Reads each field's latest state; one invalid field makes the whole point invalid.
     */
    fun isValid(): Boolean {
        return refPtLonDeg.stateFlow.value.isValid &&
                refPtLatDeg.stateFlow.value.isValid &&
                refPtX.stateFlow.value.isValid &&
                refPtY.stateFlow.value.isValid
    }
}
