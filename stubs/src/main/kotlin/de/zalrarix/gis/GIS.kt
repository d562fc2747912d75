// A replacement for the maker's de.zalrarix.gis library: entry point to ellipsoids, projections and plane navigation.
package de.zalrarix.gis

import de.zalrarix.gis.geo.EllipsoidFactory
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectionFactory
import kotlin.math.cos
import kotlin.math.sin

object GIS {
    val ellipsoidFactory = EllipsoidFactory()
    val projectionFactory = ProjectionFactory()
    val navigator = Navigator()
}

class Navigator {
    /** The point [distance] projection units from [origin] towards [azimuthDeg] (clockwise from north, +y). */
    fun pointAt(origin: ProjectedCoordinate, azimuthDeg: Double, distance: Double): ProjectedCoordinate {
        val azimuth = Math.toRadians(azimuthDeg)
        return ProjectedCoordinate(origin.x + distance * sin(azimuth), origin.y + distance * cos(azimuth))
    }
}
