// A replacement for the maker's de.zalrarix.core.math.toFormattedString: fixed decimals, always with a '.' (Locale.ROOT).
package de.zalrarix.core.math

import java.util.Locale

fun Double.toFormattedString(decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", this)
