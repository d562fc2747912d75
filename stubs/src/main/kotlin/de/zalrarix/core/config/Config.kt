// A replacement for the maker's library de.zalrarix.core.config, written from the program's callers:
// the release description and a comparable software version.
package de.zalrarix.core.config

import kotlinx.serialization.Serializable

/** Platform name and processor architecture are taken but not kept: nothing reads them. */
class Release(
    name: String,
    companyName: String,
    val copyright: String,
    val version: String,
    val build: String,
    platformName: String,
    processorArchitecture: String,
) {
    val appname: String = name
    val vendor: String = companyName
    val userAgent: String = "$appname/$version"
}

/** [version] is dotted numbers ("1.3.13"), [build] a letter and a number ("b01"). */
@Serializable
data class SoftwareVersion(val version: String, val build: String) {
    fun isLowerThan(other: SoftwareVersion): Boolean = compareTo(other) < 0

    private fun compareTo(other: SoftwareVersion): Int {
        val mine = version.split('.').map { it.toInt() }
        val theirs = other.version.split('.').map { it.toInt() }
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            val c = mine.getOrElse(i) { 0 }.compareTo(theirs.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return build.filter(Char::isDigit).toInt().compareTo(other.build.filter(Char::isDigit).toInt())
    }
}
