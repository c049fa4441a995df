/*
 * Draws a two-thumb range slider and turns touches into a selected sub-range. Both thumbs are
 * stored as fractions 0..1 of the track, and normalizedMin is kept no higher than normalizedMax.
 * The public min and max values convert to and from these fractions through the fixed bounds 0 and
 * 100. A touch down picks the nearer thumb, and later moves drag it. Each move redraws and reports
 * both values to the listener. Values set from code are clamped and redrawn but not reported.
 */
package com.sylador.pixelmotion.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A seek bar with two thumbs selecting a range between [absoluteMinValue] and [absoluteMaxValue]
 * (0..100, as whole numbers).
 */
class RangeSeekBar<T : Number> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnRangeSeekBarChangeListener<T : Number> {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<T>?, minValue: T, maxValue: T)
    }

    @Suppress("UNCHECKED_CAST")
    private val absoluteMinValue: T = 0 as T
    @Suppress("UNCHECKED_CAST")
    private val absoluteMaxValue: T = 100 as T

    /** Thumb positions, normalised to 0..1. */
    private var normalizedMin = 0.0
    private var normalizedMax = 1.0
    private var listener: OnRangeSeekBarChangeListener<T>? = null
    private var pressedThumb = 0 // 0 none, 1 min, 2 max

    private val density = context.resources.displayMetrics.density
    private val thumbRadius = 10 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    var selectedMinValue: T
        get() = valueOf(normalizedMin)
        set(value) {
            // Clamped against the other thumb: setting the min to 80 while the max is 50 leaves
            // the min at 0.5, which reads back as 50.
            normalizedMin = normalize(value).coerceIn(0.0, normalizedMax)
            invalidate()
        }

    var selectedMaxValue: T
        get() = valueOf(normalizedMax)
        set(value) {
            // Clamped from below by the min thumb, so the max never drops under the current min.
            normalizedMax = normalize(value).coerceIn(normalizedMin, 1.0)
            invalidate()
        }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener<T>?) {
        this.listener = listener
    }

    private fun normalize(value: T): Double {
        val min = absoluteMinValue.toDouble()
        val range = absoluteMaxValue.toDouble() - min
        // Guards a zero-width range against division by zero. Out-of-range values are clamped, so
        // 150 gives 1.0 and -5 gives 0.0.
        return if (range == 0.0) 0.0 else ((value.toDouble() - min) / range).coerceIn(0.0, 1.0)
    }

    @Suppress("UNCHECKED_CAST")
    private fun valueOf(normalized: Double): T {
        val v = absoluteMinValue.toDouble() + normalized * (absoluteMaxValue.toDouble() - absoluteMinValue.toDouble())
        // Branches on the runtime type of absoluteMinValue, which is the literal 0 and so Int.
        // Values therefore come back rounded: 0.374 gives 37.4 and then 37.
        return when (absoluteMinValue) {
            is Int -> v.roundToInt() as T
            is Long -> Math.round(v) as T
            is Float -> v.toFloat() as T
            is Short -> v.roundToInt().toShort() as T
            is Byte -> v.roundToInt().toByte() as T
            else -> v as T
        }
    }

    /**
     * The track is inset by one thumb radius on each side, so a thumb at either end is drawn
     * inside the padding.
     */
    private val lineStart get() = paddingLeft + thumbRadius
    private val lineWidth get() = width - paddingLeft - paddingRight - 2 * thumbRadius

    /**
     * Example: paddingLeft 0, density 2 (radius 20) and width 240 give lineStart 20 and lineWidth
     * 200, so 0.5 maps to x = 120.
     */
    private fun screenX(normalized: Double) = (lineStart + normalized * lineWidth).toFloat()

    /**
     * Returns 0 before layout, when width is 0 and lineWidth is negative. Touches outside the
     * track clamp to 0 or 1.
     */
    private fun normalizedAt(x: Float): Double =
        if (lineWidth <= 0) 0.0 else ((x - lineStart) / lineWidth).toDouble().coerceIn(0.0, 1.0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the parent's width unless the spec is UNSPECIFIED, in which case it falls back to
        // 200 dp.
        val w = MeasureSpec.getSize(widthMeasureSpec).takeIf { MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED }
            ?: (200 * density).toInt()
        // Tall enough for one thumb diameter plus vertical padding; resolveSize then honours the
        // parent's limit.
        val h = (thumbRadius * 2 + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height / 2f
        paint.color = Color.GRAY
        // Grey track 2 dp thick, with the selected span drawn over it 4 dp thick between the two
        // thumbs.
        rect.set(lineStart, cy - density, lineStart + lineWidth, cy + density)
        canvas.drawRect(rect, paint)
        paint.color = Color.rgb(0x33, 0xb5, 0xe5)
        rect.set(screenX(normalizedMin), cy - 2 * density, screenX(normalizedMax), cy + 2 * density)
        canvas.drawRect(rect, paint)
        paint.color = if (pressedThumb == 1) Color.DKGRAY else Color.rgb(0x00, 0x66, 0x99)
        canvas.drawCircle(screenX(normalizedMin), cy, thumbRadius, paint)
        paint.color = if (pressedThumb == 2) Color.DKGRAY else Color.rgb(0x00, 0x66, 0x99)
        canvas.drawCircle(screenX(normalizedMax), cy, thumbRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val dMin = abs(event.x - screenX(normalizedMin))
                val dMax = abs(event.x - screenX(normalizedMax))
                // Picks the closer thumb. On a tie, which happens when the thumbs overlap, a touch
                // right of them takes the max thumb and any other touch takes the min. This lets
                // overlapping thumbs be pulled apart in either direction.
                pressedThumb = if (dMin <= dMax && !(dMin == dMax && event.x > screenX(normalizedMax))) 1 else 2
                // Keeps a scrolling parent from taking over the drag once a thumb is grabbed.
                parent?.requestDisallowInterceptTouchEvent(true)
                moveThumb(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveThumb(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                moveThumb(event.x)
                // The final position is applied and reported before the thumb is released. The
                // redraw then shows both thumbs in their normal colour.
                pressedThumb = 0
                invalidate()
            }
        }
        // Every event is consumed while enabled, so later events in the gesture keep arriving.
        return true
    }

    private fun moveThumb(x: Float) {
        val n = normalizedAt(x)
        when (pressedThumb) {
            // Thumbs may meet but never cross: the min thumb stops at the max and the max thumb at
            // the min.
            1 -> normalizedMin = n.coerceAtMost(normalizedMax)
            2 -> normalizedMax = n.coerceAtLeast(normalizedMin)
            else -> return
        }
        invalidate()
        // The listener always gets both current values, read back through the rounding getters.
        listener?.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue)
    }
}
