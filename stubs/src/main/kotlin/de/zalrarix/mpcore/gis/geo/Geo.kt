// A replacement for the maker's de.zalrarix.mpcore library: the same types as the de.zalrarix.gis replacement.
package de.zalrarix.mpcore.gis.geo

typealias Ellipsoid = de.zalrarix.gis.geo.Ellipsoid

typealias GeoCoordinate = de.zalrarix.gis.geo.GeoCoordinate

typealias GeoLineType = de.zalrarix.gis.geo.GeoLineType
