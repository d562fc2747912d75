/*
 * Parses degree and decimal-minute coordinate strings, which have no seconds field, into signed
 * decimal degrees with north and east positive. Both readers follow one order. They turn a decimal
 * comma into a dot, check the fixed length and separator positions, check the hemisphere letter
 * and bound degrees and minutes. They then return degrees plus minutes/60, negated for S or W.
 * Every rejection surfaces as an IllegalArgumentException.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

object AIP_DE_VFR_DMS {
    /**
     * Degrees and decimal minutes latitude, e.g
     *   N 52 06.43 (10 characters, hemisphere first)
     *   S 07 00.17
     */
    fun readDMSLatitude(_dmsString: String): Double {
        val dmsString = _dmsString.replace(',', '.')
        if (dmsString.length != 10) { // `N 52 06.43`
            throw IllegalArgumentException("Wrong string length")
        }
        if (!(dmsString[1] == ' ' && dmsString[4] == ' ' && dmsString[7] == '.')) {
            throw IllegalArgumentException("Wrong spaces or decimal dot")
        }
        require(dmsString[0] == 'N' || dmsString[0] == 'S') {
            "Wrong hemisphere '${dmsString[0]}'"
        }
        val deg = dmsString.substring(2, 4).toInt()
        // Minutes span columns 5-9 with two decimals: N 52 06.43 gives 52 + 6.43/60 ≈ 52.10717.
        val min = dmsString.substring(5, 10).toDouble()
        require((0 <= deg) && (deg <= 90))
        require((0.0 <= min) && (min < 60.0))

        val plus = dmsString.first() == 'N'
        val latVal = deg + (min / 60.0)
        // Rejects input such as N 90 00.01, which passes the field checks but exceeds 90.
        require((0.0 <= latVal) && (latVal <= 90.0))
        return if (plus) latVal else -latVal
    }

    /**
     * Degrees and decimal minutes longitude, e.g
     *   E 003 22.38 (11 characters, hemisphere first)
     *   W 022 22.38
     */
    fun readDMSLongitude(_dmsString: String): Double {
        val dmsString = _dmsString.replace(',', '.')
        if (dmsString.length != 11) { // `E 003 22.38`
            throw IllegalArgumentException("Wrong string length")
        }
        if (!(dmsString[1] == ' ' && dmsString[5] == ' ' && dmsString[8] == '.')) {
            throw IllegalArgumentException("Wrong spaces or decimal dot")
        }
        require(dmsString[0] == 'E' || dmsString[0] == 'W') {
            "Wrong hemisphere '${dmsString[0]}'"
        }
        val deg = dmsString.substring(2, 5).toInt()
        val min = dmsString.substring(6, 11).toDouble()
        require((0 <= deg) && (deg <= 180))
        require((0.0 <= min) && (min < 60.0))

        val plus = dmsString.first() == 'E'
        val lonVal = deg + (min / 60.0)
        require((0.0 <= lonVal) && (lonVal <= 180.0))
        // W 022 22.38 gives -(22 + 22.38/60) = -22.373.
        return if (plus) lonVal else -lonVal
    }
}
