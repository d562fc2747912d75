// A replacement for the maker's de.zalrarix.gis library: a position as fractions of a raster's width and height.
package de.zalrarix.gis.raster

data class RelativePosition(val x: Double, val y: Double)
