/*
 * Lets the user move or resize a rectangle on the canvas. The rectangle's left, top, width and
 * height live in a Callback supplied by the caller. A gesture runs onStartDraw, then
 * onDrawProgress steps, then drawFinish. If the gesture starts on a corner guide, the steps resize
 * the rectangle from that corner; otherwise they move the whole rectangle. drawPostDrawStep draws
 * the outline and guides, and it also stores the zoom scale that hit testing and the tap check
 * use. Each change to the rectangle goes through updateCoords, which puts the four guides back on
 * its corners.
 */
package com.sylador.pixelmotion.model.paint.performer.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import app.util.DisplayUtils
import com.sylador.pixelmotion.PMApp
import kotlin.math.sqrt

class ResizeTransformationHelper(val callback: Callback) {
    /**
     * These sizes are screen pixels, while the rectangle is in document units, so comparisons
     * multiply document distances by scale.
     */
    private val guideSize: Float = DisplayUtils.dpToPx(PMApp.getInstance(), 10).toFloat()
    private val touchRadius: Float = DisplayUtils.dpToPx(PMApp.getInstance(), 15).toFloat()
    private val dragThreshold = DisplayUtils.dpToPx(PMApp.getInstance(), 10).toFloat()
    /**
     * Starts at 1 and holds the scale from the last drawPostDrawStep call, so hit tests before the
     * first draw assume no zoom.
     */
    private var scale: Float = 1f
    // corner guides: top-left, top-right, bottom-right, bottom-left
    private val guides: Array<TransformationGuide> = arrayOf(
        object : TransformationGuide() {
            // Top-left corner: dragging right shrinks the width and moves left by the same amount,
            // so the right edge stays put. For example, width 100 and a drag of +20 in x give left
            // +20 and width 80.
            override fun move(from: PointF, to: PointF) {
                val newW = callback.width - (to.x - from.x)
                val newH = callback.height - (to.y - from.y)
                // If the step would make width or height zero or negative, the whole step is
                // dropped, including the part along the other axis.
                if (newW > 0 && newH > 0) {
                    super.move(from, to)
                    callback.left += to.x - from.x
                    callback.top += to.y - from.y
                    callback.width = newW
                    callback.height = newH
                    updateCoords()
                }
            }
        }, object : TransformationGuide() {
            // Top-right corner: x grows the width and only the top moves, so the left and bottom
            // edges stay fixed.
            override fun move(from: PointF, to: PointF) {
                val newW = callback.width + (to.x - from.x)
                val newH = callback.height - (to.y - from.y)
                if (newW > 0 && newH > 0) {
                    super.move(from, to)
                    callback.top += to.y - from.y
                    callback.width = newW
                    callback.height = newH
                    updateCoords()
                }
            }
        }, object : TransformationGuide() {
            // Bottom-right corner: only the size changes, so the top-left corner is the anchor.
            override fun move(from: PointF, to: PointF) {
                val newW = callback.width + (to.x - from.x)
                val newH = callback.height + (to.y - from.y)
                if (newW > 0 && newH > 0) {
                    super.move(from, to)
                    callback.width = newW
                    callback.height = newH
                    updateCoords()
                }
            }
        }, object : TransformationGuide() {
            // Bottom-left corner: x moves left and shrinks the width, y grows the height, and the
            // top-right corner stays fixed.
            override fun move(from: PointF, to: PointF) {
                val newW = callback.width - (to.x - from.x)
                val newH = callback.height + (to.y - from.y)
                if (newW > 0 && newH > 0) {
                    super.move(from, to)
                    callback.left += to.x - from.x
                    callback.width = newW
                    callback.height = newH
                    updateCoords()
                }
            }
        }
    )
    private val paint: Paint = Paint()
    private val tmpRectF: RectF = RectF()
    /**
     * Path length of a move gesture in document units, summed from every step; it is reset only
     * when a gesture starts off the guides.
     */
    private var accumulatedDistance: Float = 0f
    private var activeGuide: TransformationGuide? = null
    private var startPoint: PointF? = null

    /**
     * Guides are tested in array order and the first hit wins, so where touch radii overlap on a
     * tiny rectangle, top-left is preferred. activeGuide is cleared only in drawFinish, so each
     * gesture has to end with that call.
     */
    fun onStartDraw(position: PointF) {
        for (guide in guides) {
            if (guide.isIn(position.x, position.y, touchRadius, scale)) {
                activeGuide = guide
                break
            }
        }
        if (activeGuide == null) {
            startPoint = PointF(position.x, position.y)
            accumulatedDistance = 0f
        }
    }

    /**
     * from and to are consecutive document points, so each call applies only the small change
     * between them.
     */
    fun onDrawProgress(from: PointF, to: PointF) {
        activeGuide?.let {
            it.move(from, to)
        } ?: run {
            val dx = to.x - from.x
            val dy = to.y - from.y
            callback.left += dx
            callback.top += dy
            accumulatedDistance += sqrt(dx * dx + dy * dy)
            updateCoords()
        }
    }

    /**
     * Rebuilds the corner positions from the callback. This overrides the exact touch point that
     * TransformationGuide.move just stored.
     */
    fun updateCoords() {
        val xPos = callback.left
        val yPos = callback.top
        guides[0].position.set(xPos, yPos)
        guides[1].position.set(xPos + callback.width, yPos)
        guides[2].position.set(xPos + callback.width, yPos + callback.height)
        guides[3].position.set(xPos, yPos + callback.height)
    }

    /**
     * Paint is reset at the start of each call because guide.draw leaves it in fill or
     * black-stroke state.
     */
    fun drawPostDrawStep(canvas: Canvas, scale: Float, visibleRect: RectF) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = Color.WHITE
        this.scale = scale
        // Converts document coordinates to screen coordinates: (left - visibleRect.left) * scale.
        // With left 50, visible left 20 and scale 2, this gives 60.
        val dx = -visibleRect.left * scale + callback.left * scale
        val dy = -visibleRect.top * scale + callback.top * scale
        tmpRectF.set(dx, dy, dx + callback.width * scale, dy + callback.height * scale)
        canvas.drawRect(tmpRectF, paint)
        // Draws a thin black line over the 3px white stroke, so the outline shows on both light
        // and dark pixels.
        paint.strokeWidth = 1f
        paint.color = Color.BLACK
        canvas.drawRect(tmpRectF, paint)
        val offsetX = -visibleRect.left * scale
        val offsetY = -visibleRect.top * scale
        for (guide in guides) {
            guide.draw(canvas, offsetX, offsetY, scale, paint, guideSize, tmpRectF)
        }
    }

    // returns true when the finished drag was short enough to count as a tap
    fun drawFinish(from: PointF, to: PointF): Boolean {
        activeGuide?.let {
            it.move(from, to)
            activeGuide = null
        } ?: run {
            val dx = to.x - from.x
            val dy = to.y - from.y
            callback.left += dx
            callback.top += dy
            accumulatedDistance += sqrt(dx*dx + dy*dy)
            updateCoords()
            // Compares on-screen travel with the threshold. A move of 3 units at scale 2 counts as
            // 6 px, so it is a tap if dragThreshold is above 6. A resize never reports a tap.
            if (accumulatedDistance * scale < dragThreshold) {
                return true
            }
        }
        return false
    }

    /**
     * Implementations receive every change directly, so their values are the single source of the
     * rectangle's state.
     */
    interface Callback {
        var left: Float
        var top: Float
        var width: Float
        var height: Float
    }

    companion object {

    }
}
