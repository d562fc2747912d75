package de.zalrarix.aipbrowserde.model.aip.internal.meta

object AIP_DE_IFR_DMS {
    /**
     * DMS latitude, e.g
     *   N 52 06 25.99 (13 characters, hemisphere first)
     */
    fun readDMSLatitude(_dmsString: String): Double {
        // Swapping one character for one keeps the length, so '25,99' passes the same checks as
        // '25.99'.
        val dmsString = _dmsString.replace(',', '.')
        if (dmsString.length != 13) { // N 52 06 25.99
            throw IllegalArgumentException("Wrong string length")
        }
        if (!(dmsString[1] == ' ' && dmsString[4] == ' ' && dmsString[7] == ' ' && dmsString[10] == '.')) {
            throw IllegalArgumentException("Wrong spaces or decimal dot")
        }
        require(dmsString[0] == 'N' || dmsString[0] == 'S') {
            "Wrong hemisphere '${dmsString[0]}'"
        }
        val deg = dmsString.substring(2, 4).toInt()
        val min = dmsString.substring(5, 7).toInt()
        val sec = dmsString.substring(8, 13).toDouble()
        require((0 <= deg) && (deg <= 90))
        require((0 <= min) && (min < 60))
        require((0.0 <= sec) && (sec < 60.0))

        val plus = dmsString.first() == 'N'
        // Example: N 52 06 25.99 gives 52 + 6/60 + 25.99/3600 ≈ 52.10722.
        val latVal = deg + (min / 60.0 + sec / 3600.0)
        // Catches the pole case: N 90 00 01.00 passes each field check but sums above 90, so it is
        // rejected.
        require((0.0 <= latVal) && (latVal <= 90.0))
        return if (plus) latVal else -latVal
    }

    /**
     * DMS longitude, e.g
     *   E 053 10 30.99 (14 characters, hemisphere first)
     */
    fun readDMSLongitude(_dmsString: String): Double {
        val dmsString = _dmsString.replace(',', '.')
        if (dmsString.length != 14) { // E 053 10 30.99
            throw IllegalArgumentException("Wrong string length")
        }
        if (!(dmsString[1] == ' ' && dmsString[5] == ' ' && dmsString[8] == ' ' && dmsString[11] == '.')) {
            throw IllegalArgumentException("Wrong spaces or decimal dot")
        }
        require(dmsString[0] == 'E' || dmsString[0] == 'W') {
            "Wrong hemisphere '${dmsString[0]}'"
        }
        val deg = dmsString.substring(2, 5).toInt()
        val min = dmsString.substring(6, 8).toInt()
        // Seconds sit in columns 9-13 with two decimals, so E 053 10 30.99 gives about 53.17527.
        val sec = dmsString.substring(9, 14).toDouble()
        require((0 <= deg) && (deg <= 180))
        require((0 <= min) && (min < 60))
        require((0.0 <= sec) && (sec < 60.0))

        val plus = dmsString.first() == 'E'
        val lonVal = deg + (min / 60.0 + sec / 3600.0)
        require((0.0 <= lonVal) && (lonVal <= 180.0))
        return if (plus) lonVal else -lonVal
    }
}
