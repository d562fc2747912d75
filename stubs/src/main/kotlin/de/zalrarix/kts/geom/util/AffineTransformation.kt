// A replacement for the maker's de.zalrarix.kts library: hands on to JTS.
package de.zalrarix.kts.geom.util

typealias AffineTransformation = org.locationtech.jts.geom.util.AffineTransformation

typealias AffineTransformationFactory = org.locationtech.jts.geom.util.AffineTransformationFactory
