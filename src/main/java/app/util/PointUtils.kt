package app.util

import android.graphics.PointF

object PointUtils {
    /** Centre of the x,y pairs in [points] (x at even, y at odd indices). */
    fun centroid(points: FloatArray): PointF {
        val center = PointF()
        val count = points.size / 2
        if (count == 0) return center
        for (i in 0 until count) {
            center.x += points[i * 2]
            center.y += points[i * 2 + 1]
        }
        center.x /= count
        center.y /= count
        return center
    }
}
