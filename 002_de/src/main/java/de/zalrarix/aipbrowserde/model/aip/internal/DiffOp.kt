package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Constant order fixes ordinal values, so reordering changes ordinal and compareTo results.
 */
internal enum class DiffOp {
    OVERWRITE,
    TRANSPARENT_WHITE,
    SQR_DIFF_RED
}

// Image differences of a page image (ref) and its deprecated version (cmp), on raw ARGB ints as ImageBitmap.readPixels
// gives them (row by row). Written from their callers in AIPPageImageView and AIPPageViewModelImpl: the deprecated
// image is shifted by (xOffset, yOffset), so ref pixel (x, y) meets cmp pixel (x - xOffset, y - yOffset); outside
// cmp counts as white.

private const val WHITE = -0x1 // 0xFFFFFFFF

private fun shiftedPixel(cmp: IntArray, cmpWidth: Int, cmpHeight: Int, x: Int, y: Int): Int =
    if (x in 0 until cmpWidth && y in 0 until cmpHeight) cmp[y * cmpWidth + x] else WHITE

/** Squared difference of the RGB channels of two pixels, 0.0 (equal) .. 1.0 (black against white). */
private fun sqrDiff(p: Int, q: Int): Double {
    var sum = 0.0
    for (shift in intArrayOf(16, 8, 0)) {
        val d = ((p shr shift) and 0xFF) - ((q shr shift) and 0xFF)
        sum += d * d
    }
    return sum / (3.0 * 255 * 255)
}

/**
 * Writes into tgt (ref's size): OVERWRITE the shifted cmp pixel, TRANSPARENT_WHITE the shifted cmp pixel over ref
 * with white as transparent, SQR_DIFF_RED white where both agree and red where they differ.
 */
internal fun diffOfRawArgbIntImageData(
    ref: IntArray, refWidth: Int, refHeight: Int,
    tgt: IntArray,
    cmp: IntArray, cmpWidth: Int, cmpHeight: Int,
    xOffset: Int, yOffset: Int,
    diffOp: DiffOp
) {
    for (y in 0 until refHeight) {
        for (x in 0 until refWidth) {
            val i = y * refWidth + x
            val c = shiftedPixel(cmp, cmpWidth, cmpHeight, x - xOffset, y - yOffset)
            tgt[i] = when (diffOp) {
                DiffOp.OVERWRITE -> c
                DiffOp.TRANSPARENT_WHITE -> if ((c or 0xFF000000.toInt()) == WHITE) ref[i] else c
                DiffOp.SQR_DIFF_RED -> {
                    val gb = (255 * (1.0 - sqrDiff(ref[i], c))).toInt()
                    (0xFFFF0000.toInt()) or (gb shl 8) or gb
                }
            }
        }
    }
}

/** Mean squared RGB difference (0.0 .. 1.0) of ref and the shifted cmp over ref's pixels. */
internal fun normDiffValueOfRawArgbIntImageData(
    ref: IntArray, refWidth: Int, refHeight: Int,
    cmp: IntArray, cmpWidth: Int, cmpHeight: Int,
    xOffset: Int, yOffset: Int
): Double {
    var sum = 0.0
    for (y in 0 until refHeight) {
        for (x in 0 until refWidth) {
            sum += sqrDiff(ref[y * refWidth + x], shiftedPixel(cmp, cmpWidth, cmpHeight, x - xOffset, y - yOffset))
        }
    }
    return if (refWidth * refHeight > 0) sum / (refWidth * refHeight) else 0.0
}
