/*
 * Draws a swatch whose colour lives in its Paint; setColor stores it and invalidates the view, and
 * getColor reads it back from the same Paint.
 */
package tooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.PaintFactory

/**
 * A swatch: the colour over a checker pattern, so translucent colours show as such.
 */
open class ColorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint()
    private val checkerPaint = PaintFactory.createCheckerPaint()

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun getColor(): Int = paint.color

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The checker fills the whole view first and the colour is painted over it, so any alpha
        // blends against the pattern.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), checkerPaint)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
