package app.util

import android.app.ActivityManager
import android.content.Context
import kotlin.math.sqrt

/**
 * The largest side, in pixels, of a square ARGB_8888 bitmap the app lets itself hold: 30% of the
 * per-app memory class, capped by the largest bitmap texture (4096 x 4096).
 */
class MemoryBudget {
    companion object {
        private const val PERMITTED_SHARE = 0.3
        private const val MAX_BITMAP_SIDE = 4096

        fun calculateCacheSize(context: Context): Int {
            val memoryClass = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
            val cacheBytes = (memoryClass * PERMITTED_SHARE * 1024.0 * 1024.0).toLong()
            val maxBytes = minOf(MAX_BITMAP_SIDE.toLong() * MAX_BITMAP_SIDE * 4, cacheBytes)
            // 4 bytes a pixel; the side of the square with that many pixels.
            return sqrt((maxBytes / 4).toDouble()).toInt()
        }
    }
}
