/*
 * Checks the pixel diff helpers on one-row, three-pixel ARGB images; the black pixel sits one step
 * further right in ref than in cmp.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import kotlin.test.Test
import kotlin.test.assertEquals

class DiffOpTest {
    private val white = 0xFFFFFFFF.toInt()
    private val black = 0xFF000000.toInt()

    @Test
    fun `the deprecated image shifted by its offset matches the page image`() {
        val ref = intArrayOf(white, black, white)
        val cmp = intArrayOf(black, white, white)
        // At offset 0, two of three pixels differ, giving 2/3. At x offset 1 the black pixels line
        // up, giving 0.
        assertEquals(2.0 / 3, normDiffValueOfRawArgbIntImageData(ref, 3, 1, cmp, 3, 1, 0, 0))
        assertEquals(0.0, normDiffValueOfRawArgbIntImageData(ref, 3, 1, cmp, 3, 1, 1, 0))

        val tgt = IntArray(3)
        // The target array is reused, and each call overwrites all three pixels: the two differing
        // ones become red or black, and the equal one white.
        diffOfRawArgbIntImageData(ref, 3, 1, tgt, cmp, 3, 1, 0, 0, DiffOp.SQR_DIFF_RED)
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFFFF0000.toInt(), white), tgt.toList())
        diffOfRawArgbIntImageData(ref, 3, 1, tgt, cmp, 3, 1, 0, 0, DiffOp.TRANSPARENT_WHITE)
        assertEquals(listOf(black, black, white), tgt.toList())
    }
}
