// A replacement for the maker's de.zalrarix.kts library: affine transformations from reference points, over JTS.
package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.AffineTransformationFactory

/** Builds the transformation that maps each [source] point onto the [target] point at the same index. */
class AffineTransformationBuilders(private val source: List<Coordinate>, private val target: List<Coordinate>) {
    /**
     * Two points: separate scales along x and y plus a shift (no rotation; a scale may be negative, e.g. raster rows
     * down and latitude up). Three points: the exact affine transformation. Throws for other counts and for points
     * that fix no transformation.
     */
    fun defaultAffineTransformation(): AffineTransformation {
        require(source.size == target.size) { "Source and target differ in size." }
        return when (source.size) {
            2 -> {
                val (s0, s1) = source
                val (t0, t1) = target
                require(s0.x != s1.x && s0.y != s1.y) { "The two source points must differ in x and in y." }
                val scaleX = (t1.x - t0.x) / (s1.x - s0.x)
                val scaleY = (t1.y - t0.y) / (s1.y - s0.y)
                AffineTransformation(scaleX, 0.0, t0.x - scaleX * s0.x, 0.0, scaleY, t0.y - scaleY * s0.y)
            }
            3 -> AffineTransformationFactory.createFromControlVectors(
                source[0], source[1], source[2], target[0], target[1], target[2]
            ) ?: throw IllegalArgumentException("The three source points lie on one line.")
            else -> throw IllegalArgumentException("Needs 2 or 3 points, got ${source.size}.")
        }
    }
}
