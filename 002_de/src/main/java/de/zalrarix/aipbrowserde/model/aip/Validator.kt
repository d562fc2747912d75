/*
 * Holds range checks for geo-reference input values, measured against one optional
 * AIPPageGeoReference. Each check first requires that reference and the value to be non-null, so
 * every check returns false when either is null. The null test on the private val also lets the
 * later comparisons read pageGeoReference.info directly. Bounds come from the values stored in
 * info, not from other fields being edited at the same time.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference

class Validator(private val pageGeoReference: AIPPageGeoReference?) {
    /**
     * The scale value must be strictly positive: 1 passes, 0 fails.
     */
    fun invScaleIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && v > 0
    }

    // ====================================================================================

    fun pageMinXIsValid(v: Int?): Boolean {
        // The page box must span the whole image, so its minimum is 0 and its maximum equals the
        // image width or height.
        return pageGeoReference != null
                && v != null
                && v == 0
    }

    fun pageMinYIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && v == 0
    }

    fun pageMaxXIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && v == pageGeoReference.info.pageImgWidth
    }

    fun pageMaxYIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && v == pageGeoReference.info.pageImgHeight
    }

    // ====================================================================================

    fun cropMinXIsValid(v: Int?): Boolean {
        // Crop minima may range from 0 up to one less than the stored crop maximum. With cropMaxX
        // 800, X values 0 through 799 pass.
        return pageGeoReference != null
                && v != null
                && 0 <= v && v < pageGeoReference.info.cropMaxX
    }

    fun cropMinYIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && 0 <= v && v < pageGeoReference.info.cropMaxY
    }

    /**
     * With cropMinX 50 and an image width of 1000, X values 51 through 1000 pass.
     */
    fun cropMaxXIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && pageGeoReference.info.cropMinX < v && v <= pageGeoReference.info.pageImgWidth
    }

    fun cropMaxYIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && pageGeoReference.info.cropMinY < v && v <= pageGeoReference.info.pageImgHeight
    }

    // ====================================================================================

    fun refPtLonDegIsValid(v: Double?): Boolean {
        // Both coordinate bounds are inclusive, so -180.0 and 90.0 pass.
        return pageGeoReference != null
                && v != null
                && -180.0 <= v && v <= 180.0
    }

    fun refPtLatDegIsValid(v: Double?): Boolean {
        return pageGeoReference != null
                && v != null
                && -90.0 <= v && v <= 90.0
    }


    /**
     * The reference pixel must lie inside the stored crop box, and its edges count as inside.
     */
    fun refPtXIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && pageGeoReference.info.cropMinX <= v && v <= pageGeoReference.info.cropMaxX
    }

    fun refPtYIsValid(v: Int?): Boolean {
        return pageGeoReference != null
                && v != null
                && pageGeoReference.info.cropMinY <= v && v <= pageGeoReference.info.cropMaxY
    }


}
