/*
 * Creates default geo-references for AIP page images and edits existing ones through text fields.
 * createDefaultPageGeoReference places a crop box and two or three reference points by pixel. When
 * a scale and an aerodrome point are given, it guesses their coordinates by projecting pixel
 * offsets from the aerodrome point; otherwise it leaves them at zero. PageGeoReferenceEditor holds
 * one field per editable value. It merges the changed fields into a copy of the current
 * geo-reference, or asks createDefaultPageGeoReference for a guess using the image size from its
 * metadata and the scale field.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.core.guisupport.TextFieldValue
import de.zalrarix.core.images.getMetadata
import de.zalrarix.core.logging.logging
import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlin.math.abs
import kotlin.math.min

private val log = logging()

/**
 * numPoints outside 2..3 fails the require with IllegalArgumentException. The ref points come back
 * in the order top-left, bottom-right, then bottom-left.
 */
fun createDefaultPageGeoReference(
    pageName: String,
    page: AIPPage,
    pageImageWidth: Int,
    pageImageHeight: Int,
    origChecksumHexValue: String,
    origChecksumAlgorithm: String,
    aerodromeReferencePoint: GeoPoint? = null,
    invScale: Int = 1,
    numPoints: Int = 2,
): AIPPageGeoReference {
    log.debug { "Create new default AIPPageGeoReference." }
    require(numPoints in 2..3)
    // Margins scale with the shorter side. For a 1000×1400 image, cropMargin is 25, refPointMargin
    // is 250 and refPointMarginBottom is 650, so rp0 is (250,250) and rp1 is (750,750).
    val refSizePix = min(pageImageWidth, pageImageHeight)
    val cropMargin = (0.025 * refSizePix).toInt()
    val refPointMargin = 0.25 * refSizePix
    // On portrait images the bottom margin also absorbs the extra height, which keeps the
    // reference points inside the top square of the page.
    val refPointMarginBottom = if (pageImageHeight > pageImageWidth) pageImageHeight - pageImageWidth + refPointMargin else refPointMargin
    val info = GeoInfo(
        permPageId = page.id,
        effectiveIsoDate = page.effectiveIsoDate,
        modifIsoDate = page.modifIsoDate,
        checksumAlgorithm = origChecksumAlgorithm,
        checksumHexValue = origChecksumHexValue,
        invScale = invScale,
        rotationOffset = page.rotationOffset.toInt(),
        pageImgWidth = pageImageWidth,
        pageImgHeight = pageImageHeight,
        cropMinX = 0 + cropMargin,
        cropMinY = 0 + cropMargin,
        cropMaxX = pageImageWidth - cropMargin,
        cropMaxY = pageImageHeight - cropMargin,
    )
    // Pixel y grows downward, so rp0 is the top-left point and rp1 the bottom-right. The optional
    // third point reuses rp0x and rp1y for the bottom-left corner.
    val rp0x = 0.0 + refPointMargin
    val rp0y = 0.0 + refPointMargin
    val rp1x = pageImageWidth - refPointMargin
    val rp1y = pageImageHeight - refPointMarginBottom
    val grp0: GeoRefPoint
    val grp1: GeoRefPoint
    var grp2: GeoRefPoint? = null
    // Coordinates are only guessed when the scale is above 1 and an aerodrome point exists. A
    // scale of 1 always yields zero coordinates.
    if (invScale > 1 && aerodromeReferencePoint != null) {
        // The aerodrome point is assumed to lie at the pixel centre of the crop box. In the
        // 1000×1400 example, that is (500,700).
        val arp = GeoRefPoint(
            longitude = aerodromeReferencePoint.longitude,
            latitude = aerodromeReferencePoint.latitude,
            x = 0.5 * (info.cropMinX + info.cropMaxX),
            y = 0.5 * (info.cropMinY + info.cropMaxY),
        )
        val proj = GIS.projectionFactory.createDefaultProjection()
        val ppi = 216
        // This is metres per inch divided by pixels per inch, times the scale. At invScale 50000,
        // one pixel is about 0.0254/216×50000 ≈ 5.88 m.
        val projMetersPerPixel = 0.0254 / ppi * invScale
        val projArp = proj.toProjectedCoordinate(
            longitude = arp.longitude,
            latitude = arp.latitude,
        )
        // Half the horizontal pixel spacing between the reference points is used as their x offset
        // from the aerodrome point; the y offsets are measured from the aerodrome point's pixel row.
        val dx = 0.5 * abs(rp1x - rp0x)
        // In the example dx is 250, dyTop is 450 and dyBottom is 50. Points above the aerodrome
        // row get a positive dy and points below get a negative one, and points left of it get a
        // negative dx.
        val dyTop = arp.y - rp0y
        val dyBottom = rp1y - arp.y
        grp0 = proj.guessGeoRefPoint(
            projArp = projArp,
            projMetersPerPixel = projMetersPerPixel,
            rpx = rp0x,
            rpy = rp0y,
            dx = -dx,
            dy = dyTop,
        )
        grp1 = proj.guessGeoRefPoint(
            projArp = projArp,
            projMetersPerPixel = projMetersPerPixel,
            rpx = rp1x,
            rpy = rp1y,
            dx = dx,
            dy = -dyBottom,
        )
        if (numPoints == 3) {
            grp2 = proj.guessGeoRefPoint(
                projArp = projArp,
                projMetersPerPixel = projMetersPerPixel,
                rpx = rp0x,
                rpy = rp1y,
                dx = -dx,
                dy = -dyBottom,
            )
        }
    } else {
        // Placeholder points keep their pixel positions but carry zero longitude and latitude
        // until someone edits them.
        grp0 = GeoRefPoint(
            longitude = 0.0,
            latitude = 0.0,
            x = rp0x,
            y = rp0y,
        )
        grp1 = GeoRefPoint(
            longitude = 0.0,
            latitude = 0.0,
            x = rp1x,
            y = rp1y,
        )
        if (numPoints == 3) {
            grp2 = GeoRefPoint(
                longitude = 0.0,
                latitude = 0.0,
                x = rp0x,
                y = rp1y,
            )
        }
    }
    // The list order matters because MoveHandlerImpl and the editor fields address points by
    // index.
    val list: PersistentList<GeoRefPoint> = if (grp2 != null) {
        persistentListOf(grp0, grp1, grp2)
    } else {
        persistentListOf(grp0, grp1)
    }
    return AIPPageGeoReference(
        name = pageName,
        info = info,
        refPoints = list,
    )
}

/**
 * Adds the pixel offset, scaled to metres, to the projected aerodrome point and converts the
 * result back to degrees. The pixel position stays at rpx and rpy. For example, dx -250 at 5.88 m
 * per pixel shifts the point 1470 m in negative x.
 */
private fun Projection.guessGeoRefPoint(projArp: ProjectedCoordinate, projMetersPerPixel: Double, rpx: Double, rpy: Double, dx: Double, dy: Double): GeoRefPoint {
    val x = projArp.x + dx * projMetersPerPixel
    val y = projArp.y + dy * projMetersPerPixel
    val gc: GeoCoordinate = toGeoCoordinate(x, y)
    return GeoRefPoint(
        longitude = gc.lonDeg,
        latitude = gc.latDeg,
        x = rpx,
        y = rpy,
    )
}

/**
 * The geo-reference editor of the selected page (written from its callers in the page view model and editor
 * view): text field values of the current geo-reference and a guess of a new one. Without an active page it is
 * empty and cannot guess.
 */
class PageGeoReferenceEditor(
    private val activePage: AIPPage? = null,
    private val activeReferenceTitleEn: String? = null,
    private val activePageImage: ByteArray? = null,
    private val activeOrigChecksumHexValue: String? = null,
    private val activeOrigChecksumAlgorithm: String? = null,
    currentPageGeoReference: AIPPageGeoReference? = null,
    private val activeAerodromeLocation: GeoPoint? = null
) {
    private val pageGeoReference = currentPageGeoReference
    /**
     * The validator sees the same geo-reference, and each field calls into it for validity.
     */
    private val validator = Validator(pageGeoReference)
    private val info = pageGeoReference?.info

    val invScale = IntTextFieldValue(info?.invScale, validator::invScaleIsValid)
    /**
     * The page bounds are 0 and the image size whenever info exists. They take part in the
     * validity check but are never written into currentPageGeoReference.
     */
    val pageMinX = IntTextFieldValue(info?.let { 0 }, validator::pageMinXIsValid)
    val pageMinY = IntTextFieldValue(info?.let { 0 }, validator::pageMinYIsValid)
    val pageMaxX = IntTextFieldValue(info?.pageImgWidth, validator::pageMaxXIsValid)
    val pageMaxY = IntTextFieldValue(info?.pageImgHeight, validator::pageMaxYIsValid)
    val cropMinX = IntTextFieldValue(info?.cropMinX, validator::cropMinXIsValid)
    val cropMinY = IntTextFieldValue(info?.cropMinY, validator::cropMinYIsValid)
    val cropMaxX = IntTextFieldValue(info?.cropMaxX, validator::cropMaxXIsValid)
    val cropMaxY = IntTextFieldValue(info?.cropMaxY, validator::cropMaxYIsValid)
    /**
     * Each reference point gets its own group of four fields, in the same order as refPoints,
     * which the zip below relies on.
     */
    val refPtElements: List<RefPtElements> = pageGeoReference?.refPoints?.map { RefPtElements(it, validator) } ?: emptyList()

    /**
     * All fields, including four per reference point, must be valid before currentPageGeoReference
     * returns anything.
     */
    private val fields: List<TextFieldValue<*>> = listOf(invScale, pageMinX, pageMinY, pageMaxX, pageMaxY, cropMinX, cropMinY, cropMaxX, cropMaxY) +
        refPtElements.flatMap { listOf(it.refPtLonDeg, it.refPtLatDeg, it.refPtX, it.refPtY) }
    /**
     * Initial states are compared by reference in valueOr, so a field counts as changed only once
     * its state object differs from this snapshot.
     */
    private val initialStates = fields.associateWith { it.stateFlow.value }

    /** The field's value once its text has been changed, else [unchanged] (the fields show rounded values). */
    private fun <T> TextFieldValue<T>.valueOr(unchanged: T): T =
        stateFlow.value.let { if (it === initialStates[this]) unchanged else it.value ?: unchanged }

    /**
     * The geo-reference with the values of the fields; null while a field is not valid or there is none.
     */
    val currentPageGeoReference: AIPPageGeoReference?
        get() = pageGeoReference?.takeIf { fields.all { it.stateFlow.value.isValid } }?.let { geoReference ->
            geoReference.copy(
                info = geoReference.info.let {
                    // An unchanged field keeps the exact stored value, not the rounded text. For
                    // ref x and y, edited Int pixels become Doubles, while untouched points keep
                    // their fractional positions.
                    it.copy(
                        invScale = invScale.valueOr(it.invScale)!!,
                        cropMinX = cropMinX.valueOr(it.cropMinX)!!, cropMinY = cropMinY.valueOr(it.cropMinY)!!,
                        cropMaxX = cropMaxX.valueOr(it.cropMaxX)!!, cropMaxY = cropMaxY.valueOr(it.cropMaxY)!!
                    )
                },
                refPoints = geoReference.refPoints.zip(refPtElements) { point, fields ->
                    GeoRefPoint(
                        fields.refPtLonDeg.valueOr(point.longitude), fields.refPtLatDeg.valueOr(point.latitude),
                        fields.refPtX.valueOr(null)?.toDouble() ?: point.x, fields.refPtY.valueOr(null)?.toDouble() ?: point.y
                    )
                }.toPersistentList()
            )
        }

    /**
     * Only these inputs are required. Without an aerodrome location, the guess still succeeds but
     * with zero coordinates.
     */
    val canGetGuessOfPageGeoReference: Boolean
        get() = activePage != null && activeReferenceTitleEn != null && activePageImage != null
                && activeOrigChecksumHexValue != null && activeOrigChecksumAlgorithm != null

    /**
     * A default geo-reference of the active page with numPoints reference points, placed around the aerodrome
     * location at the current scale; null when the editor cannot guess.
     */
    fun getGuessOfPageGeoReference(numPoints: Int): AIPPageGeoReference? {
        // This guard is what makes the non-null assertions below hold.
        if (!canGetGuessOfPageGeoReference) return null
        val metadata = getMetadata(activePageImage!!)
        // An empty or invalid scale field falls back to 1, which means the guess gets zero
        // coordinates.
        return createDefaultPageGeoReference(
            pageName = activeReferenceTitleEn!!,
            page = activePage!!,
            pageImageWidth = metadata.width,
            pageImageHeight = metadata.height,
            origChecksumHexValue = activeOrigChecksumHexValue!!,
            origChecksumAlgorithm = activeOrigChecksumAlgorithm!!,
            aerodromeReferencePoint = activeAerodromeLocation,
            invScale = invScale.stateFlow.value.value ?: 1,
            numPoints = numPoints
        )
    }
}
