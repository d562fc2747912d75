// A replacement for the maker's de.zalrarix.core.gis.DMSFormatter/DMSFormat: angles in degrees as
// degrees, minutes and seconds text (e.g. 8.504167 with 0 second decimals and 3 degree digits is 008°30'15") and back.
package de.zalrarix.core.gis

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

enum class DMSFormat {
    /** Degrees, minutes and seconds, a minus sign in front of negative angles. */
    III
}

class DMSFormatter(val format: DMSFormat, private val secondsDecimals: Int, private val degreeDigits: Int) {

    private val pattern = Regex("""^\s*([-+]?)\s*(\d+)\s*[°\s]\s*(\d+)\s*['\s]\s*(\d+(?:\.\d*)?)\s*"?\s*$""")

    /** Null for an angle that is not a finite number. */
    fun format(value: Double): String? {
        if (!value.isFinite()) return null
        val factor = 10.0.pow(secondsDecimals)
        // Rounded in whole units of the last second decimal, so 59.9996" never shows as 60".
        val units = (abs(value) * 3600 * factor).roundToLong()
        val secondUnits = (60 * factor).toLong()
        val degrees = units / (60 * secondUnits)
        val minutes = units / secondUnits % 60
        val seconds = (units % secondUnits) / factor
        val secondsWidth = if (secondsDecimals > 0) 3 + secondsDecimals else 2
        val sign = if (value < 0 && units > 0) "-" else ""
        return String.format(
            Locale.ROOT, "%s%0${degreeDigits}d°%02d'%0${secondsWidth}.${secondsDecimals}f\"", sign, degrees, minutes, seconds
        )
    }

    /** Throws IllegalArgumentException for text that is not degrees, minutes and seconds. */
    fun parse(text: String): Double {
        val groups = pattern.matchEntire(text)?.groupValues ?: throw IllegalArgumentException("Not an angle: '$text'")
        val minutes = groups[3].toInt()
        val seconds = groups[4].toDouble()
        require(minutes < 60 && seconds < 60) { "Minutes and seconds must be below 60: '$text'" }
        val degrees = groups[2].toInt() + minutes / 60.0 + seconds / 3600.0
        return if (groups[1] == "-") -degrees else degrees
    }
}
