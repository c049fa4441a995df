/*
 * Tests the NativeHelpers rules directly on small ARGB_8888 bitmaps, with no editor involved.
 * extractMaskInfo reports the bounds of the non-transparent pixels, and floodFill spreads from a
 * seed under a per-channel tolerance and an optional mask. Each test builds its bitmaps with
 * bitmap() and reads the results back with getPixel.
 */
package com.sylador.pixelmotion.paint

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.sylador.pixelmotion.utils.NativeHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The native library's rules that the fills and the selection effects rely on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeHelpersTest {
    /**
     * With the default colour of 0 the bitmap is fully transparent, which the mask tests treat as
     * outside the mask.
     */
    private fun bitmap(w: Int, h: Int, color: Int = 0) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.eraseColor(color) }

    @Test
    fun maskBoundsAreRightAndBottomExclusive() {
        val mask = bitmap(10, 10)
        mask.setPixel(2, 3, Color.WHITE)
        // Even alpha 1 counts as set. The bounds therefore run from (2, 3) to (5 + 1, 7 + 1) = (6,
        // 8).
        mask.setPixel(5, 7, Color.argb(1, 0, 0, 0))
        val rect = Rect()
        assertTrue(NativeHelpers.extractMaskInfo(mask, rect))
        assertEquals(Rect(2, 3, 6, 8), rect)
    }

    @Test
    fun emptyMaskGivesNoBoundsAndFalse() {
        // The rect starts non-zero to show that an empty mask overwrites it with zeros.
        val rect = Rect(1, 2, 3, 4)
        assertFalse(NativeHelpers.extractMaskInfo(bitmap(4, 4), rect))
        assertEquals(Rect(0, 0, 0, 0), rect)
    }

    @Test
    fun toleranceIsPerChannelAndTheSourceIsOnlyRead() {
        val src = bitmap(3, 1, Color.rgb(100, 100, 100))
        src.setPixel(1, 0, Color.rgb(100, 110, 100)) // 10 off in green
        src.setPixel(2, 0, Color.rgb(100, 100, 100))
        val dst = bitmap(3, 1)
        // A tolerance of 9/255 is below the 10-step green difference, so the fill stops before x
        // 1. x 2 matches the seed but is not reached, because the fill spreads only through
        // neighbours.
        NativeHelpers.floodFill(src, dst, null, 0, 0, Color.RED, 9 / 255f, 0)
        assertEquals(listOf(Color.RED, 0, 0), (0 until 3).map { dst.getPixel(it, 0) })
        // A tolerance of 10/255 equals the difference, so the limit is inclusive and all three
        // pixels fill.
        NativeHelpers.floodFill(src, dst, null, 0, 0, Color.RED, 10 / 255f, 0)
        assertEquals(listOf(Color.RED, Color.RED, Color.RED), (0 until 3).map { dst.getPixel(it, 0) })
        assertEquals(Color.rgb(100, 110, 100), src.getPixel(1, 0))
    }

    @Test
    fun transparentMaskPixelsAreNeitherFilledNorCrossed() {
        val src = bitmap(5, 1)
        val mask = bitmap(5, 1, Color.WHITE)
        mask.setPixel(2, 0, 0)
        val dst = bitmap(5, 1)
        // The fill starts at x 0, fills x 0 and 1, and the transparent mask pixel at x 2 blocks
        // it. x 3 and 4 stay empty even though they are inside the mask.
        NativeHelpers.floodFill(src, dst, mask, 0, 0, Color.RED, 0f, 0)
        assertEquals(listOf(Color.RED, Color.RED, 0, 0, 0), (0 until 5).map { dst.getPixel(it, 0) })
        NativeHelpers.floodFill(src, dst, mask, 2, 0, Color.RED, 1f, 2)
        // The reds from the earlier call are gone as well, so each call rewrites dst as a whole
        // rather than painting over it.
        assertEquals("a seed outside the mask fills nothing", List(5) { 0 }, (0 until 5).map { dst.getPixel(it, 0) })
    }
}
