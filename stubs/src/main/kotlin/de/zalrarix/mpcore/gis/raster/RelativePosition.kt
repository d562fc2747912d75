// A replacement for the maker's de.zalrarix.mpcore library: the same type as the de.zalrarix.gis replacement.
package de.zalrarix.mpcore.gis.raster

typealias RelativePosition = de.zalrarix.gis.raster.RelativePosition
