// A replacement for the maker's de.zalrarix.mpcore library: hands on to the de.zalrarix.gis replacement.
package de.zalrarix.mpcore.gis

import de.zalrarix.gis.GIS

object GISContext {
    fun get(): GIS = GIS
}
