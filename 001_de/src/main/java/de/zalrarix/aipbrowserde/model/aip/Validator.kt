/*
 * Checks user-entered geo-reference values against the stored page geo-reference. Page bounds must
 * match the image, the crop box must lie inside the page, and the reference point must lie inside
 * the crop box.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference

/**
 * With a null page geo-reference, every check returns false whatever the input.
 */
class Validator(private val pageGeoReference: AIPPageGeoReference?) {

    // pageSize
    fun invScaleIsValid(v: Int?) = pageGeoReference != null && v != null && v > 0

    // page
    fun pageMinXIsValid(v: Int?) = pageGeoReference != null && v != null && v == 0
    fun pageMinYIsValid(v: Int?) = pageGeoReference != null && v != null && v == 0
    /**
     * The page box must cover the whole image exactly. The minimum is 0, and the maximum equals
     * the image width or height.
     */
    fun pageMaxXIsValid(v: Int?) = pageGeoReference != null && v != null && v == pageGeoReference.info.pageImgWidth
    fun pageMaxYIsValid(v: Int?) = pageGeoReference != null && v != null && v == pageGeoReference.info.pageImgHeight

    // crop
    fun cropMinXIsValid(v: Int?) = pageGeoReference != null && v != null && 0L <= v && v < pageGeoReference.info.cropMaxX
    fun cropMinYIsValid(v: Int?) = pageGeoReference != null && v != null && 0L <= v && v < pageGeoReference.info.cropMaxY
    /**
     * For example, with cropMinX 10 and pageImgWidth 800, a value of 10 fails, values 11 through
     * 800 pass, and 801 fails.
     */
    fun cropMaxXIsValid(v: Int?) = pageGeoReference != null && v != null && pageGeoReference.info.cropMinX < v && v <= pageGeoReference.info.pageImgWidth
    fun cropMaxYIsValid(v: Int?) = pageGeoReference != null && v != null && pageGeoReference.info.cropMinY < v && v <= pageGeoReference.info.pageImgHeight

    // refPt
    fun refPtLonDegIsValid(v: Double?) = pageGeoReference != null && v != null && v >= -180.0 && v <= 180.0
    fun refPtLatDegIsValid(v: Double?) = pageGeoReference != null && v != null && v >= -90.0 && v <= 90.0
    /**
     * A reference pixel must fall inside the stored crop box, with both ends included.
     */
    fun refPtXIsValid(v: Int?) = pageGeoReference != null && v != null && v >= pageGeoReference.info.cropMinX && v <= pageGeoReference.info.cropMaxX
    fun refPtYIsValid(v: Int?) = pageGeoReference != null && v != null && v >= pageGeoReference.info.cropMinY && v <= pageGeoReference.info.cropMaxY

}
