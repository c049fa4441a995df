/*
 * Handles a corner handle for a transform. It keeps a position in document coordinates, which the
 * owner updates through move or by setting position directly. It tests touches against that
 * position and draws a filled, outlined handle of fixed screen size at the current zoom.
 */
package com.sylador.pixelmotion.model.paint.performer.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.sqrt

abstract class TransformationGuide {
    val position: PointF = PointF()
    val startDrawPosition: PointF = PointF()

    open fun move(from: PointF, to: PointF) {
        position.set(to)
    }

    fun isIn(x: Float, y: Float, touchRadius: Float, scale: Float): Boolean {
        // The distance is in document units and is scaled to screen pixels before comparison, so a
        // handle stays equally easy to hit at any zoom.
        val distance = sqrt((x - position.x).let { it * it } + (y - position.y).let { it * it })
        return distance * scale <= touchRadius
    }

    fun draw(
        canvas: Canvas,
        ox: Float,
        oy: Float,
        scale: Float,
        paint: Paint,
        size: Float,
        tmpRectF: RectF,
        style: Style = Style.SQUARE
    ) {
        val halfSize = size / 2f
        val cx = ox + position.x * scale
        val cy = oy + position.y * scale
        // Centres a size-by-size box on the handle. Size is not scaled, so handles stay the same
        // on screen as the user zooms.
        tmpRectF.set(cx - halfSize, cy - halfSize, cx - halfSize + size, cy - halfSize + size)
        paint.style = Paint.Style.FILL
        // Fill first, then a black stroke on the same bounds. On return the paint is left as a
        // black stroke.
        paint.color = Color.rgb(0, 152, 203)
        when (style) {
            Style.SQUARE -> {
                canvas.drawRect(tmpRectF, paint)
                paint.style = Paint.Style.STROKE
                paint.color = Color.BLACK
                canvas.drawRect(tmpRectF, paint)
            }
            Style.CIRCLE -> {
                canvas.drawOval(tmpRectF, paint)
                paint.style = Paint.Style.STROKE
                paint.color = Color.BLACK
                canvas.drawOval(tmpRectF, paint)
            }
        }
    }

    enum class Style {
        SQUARE, CIRCLE
    }
}
