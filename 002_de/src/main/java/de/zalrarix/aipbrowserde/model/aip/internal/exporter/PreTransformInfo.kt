/*
 * Carries two affine transformations, an adjusted image width and height, and a set of adjusted
 * reference points together as one immutable value.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.kts.geom.util.AffineTransformation

data class PreTransformInfo(
    val rcToRc2: AffineTransformation,
    val adjImageWidth: Double,
    val adjImageHeight: Double,
    val adjRefPoints: Set<GeoRefPoint>,
    val adjRcToGc: AffineTransformation
)
