// A replacement for the maker's de.zalrarix.kts library: hands on to JTS.
package de.zalrarix.kts.geom

typealias Coordinate = org.locationtech.jts.geom.Coordinate

fun Coordinate(x: Int, y: Int): Coordinate = Coordinate(x.toDouble(), y.toDouble())
