/*
 * Lets a pointer drag the crop edges and reference points of a page geo-reference. Each move call
 * rebuilds the handle list from the geo-reference that the pageGeoReference lambda returns at that
 * moment. On the first event of a new gesture id, it picks the first handle within markerSize of
 * the pointer. Later events with the same id move that handle and keep the pointer's grab offset.
 * Every change goes back as a copied geo-reference through setGeoReferenceOfSelectedPage. move
 * returns true only when a handle was grabbed or moved.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference

internal class MoveHandlerImpl(
    private val pageGeoReference: () -> AIPPageGeoReference?,
    private val setGeoReferenceOfSelectedPage: (AIPPageGeoReference) -> Unit,
    private val markerSize: Float
) {

    /**
     * A change in this id marks the start of a new gesture.
     */
    private var prevGestureId: Int = 0
    /**
     * -1 means no handle is held. Indexes 0..3 are the crop edges and 4 onward are reference
     * points.
     */
    private var activePointIndex: Int = -1
    /**
     * This is the handle position minus the pointer position at grab time, so the handle does not
     * jump to the pointer. For example, a handle at (100,50) grabbed at (104,47) gives (-4,3), and
     * a later pointer at (120,60) puts the handle at (116,63).
     */
    private var painterOffsetX: Float = 0f
    private var painterOffsetY: Float = 0f
    /**
     * This list is rebuilt on every move, so it always mirrors the latest geo-reference.
     */
    private val points = mutableListOf<Offset>()

    fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int): Boolean {
        val first = prevGestureId != gestureId
        prevGestureId = gestureId
        // Without a geo-reference nothing moves, and the held index survives until the next new
        // gesture.
        pageGeoReference()?.let { pageGeoReference ->
            createPoints(pageGeoReference)
            if (first) {
                // The index is reset so that a new gesture starting away from every handle moves
                // nothing.
                activePointIndex = -1
                points.forEachIndexed { pointIndex, point ->
                    if (activePointIndex < 0 && isInside(point.x, point.y, painterX, painterY, markerSize)) {
                        activePointIndex = pointIndex
                        painterOffsetX = point.x - painterX
                        painterOffsetY = point.y - painterY
                        points[activePointIndex] = Offset(painterX + painterOffsetX, painterY + painterOffsetY)
                        writePoint(pageGeoReference, activePointIndex)
                        return true
                    }
                }
            } else if (activePointIndex >= 0) {
                // The index is only valid if the handle layout has not changed since the grab.
                points[activePointIndex] = Offset(painterX + painterOffsetX, painterY + painterOffsetY)
                writePoint(pageGeoReference, activePointIndex)
                return true
            }
        }
        return false
    }

    // The first four points are the midpoints of the crop edges (top, right, bottom, left),
    // followed by the reference points.
    private fun createPoints(pageGeoReference: AIPPageGeoReference) {
        points.clear()
        pageGeoReference.info.run {
            points.add(Offset((cropMinX.toFloat() + cropMaxX.toFloat()) / 2, cropMinY.toFloat()))
            points.add(Offset(cropMaxX.toFloat(), (cropMinY.toFloat() + cropMaxY.toFloat()) / 2))
            points.add(Offset((cropMinX.toFloat() + cropMaxX.toFloat()) / 2, cropMaxY.toFloat()))
            points.add(Offset(cropMinX.toFloat(), (cropMinY.toFloat() + cropMaxY.toFloat()) / 2))
            pageGeoReference.refPoints.forEach { refPoint ->
                points.add(Offset(refPoint.x.toFloat(), refPoint.y.toFloat()))
            }
        }
    }

    private fun writePoint(pageGeoReference: AIPPageGeoReference, index: Int) {
        // Handle indexes map onto the geo-reference: 0..3 select a crop edge and anything higher
        // selects reference point index-4.
        if (index in 0..3) {
            moveCrop(pageGeoReference, index, points[index].x, points[index].y)
        } else {
            moveRefPoint(pageGeoReference, index - 4, points[index].x, points[index].y)
        }
    }

    private fun moveRefPoint(pageGeoReference: AIPPageGeoReference, refPointIndex: Int, painterX: Float, painterY: Float) {
        pageGeoReference.refPoints[refPointIndex].let {
            // The copy replaces only the pixel x and y of this point and keeps its longitude and
            // latitude.
            setNewGeoReference(pageGeoReference.copy(refPoints = pageGeoReference.refPoints.set(refPointIndex, it.copy(x = painterX.toDouble(), y = painterY.toDouble()))))
        }
    }

    private fun moveCrop(pageGeoReference: AIPPageGeoReference, cropIndex: Int, painterX: Float, painterY: Float) {
        setNewGeoReference(pageGeoReference.copy(info = pageGeoReference.info.run {
            when (cropIndex) {
                // Each handle changes a single edge, and toInt truncates, so a painterY of 12.9
                // stores a cropMinY of 12.
                0 -> copy(cropMinY = painterY.toInt())
                1 -> copy(cropMaxX = painterX.toInt())
                2 -> copy(cropMaxY = painterY.toInt())
                3 -> copy(cropMinX = painterX.toInt())
                else -> throw IllegalArgumentException("Crop index must be in [0, 3] but was $cropIndex")
            }
        }
        ))
    }

    private fun setNewGeoReference(pageGeoReference: AIPPageGeoReference) {
        setGeoReferenceOfSelectedPage(pageGeoReference)
    }

    private fun isInside(markerX: Float, markerY: Float, painterX: Float, painterY: Float, markerSize: Float): Boolean {
        val dx = painterX - markerX
        val dy = painterY - markerY
        // markerSize acts as a radius and the test is strict. With markerSize 10, a pointer offset
        // of (6,8) gives 100, which is not below 100, so it misses.
        return dx * dx + dy * dy < markerSize * markerSize
    }

    private data class Offset(val x: Float, val y: Float)
}
