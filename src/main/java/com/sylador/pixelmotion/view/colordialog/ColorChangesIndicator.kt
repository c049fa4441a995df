/*
 * Draws a two-color swatch over a checker pattern, with color1 on the left half, color2 on the
 * right, a dark border and a picker icon in the bottom-right corner. A click lays an EditText over
 * the whole view, holding color2 as uppercase hex. Each edit that HexColorCodec can parse updates
 * color2 at once. Pressing Done with valid text commits the color, hides the keyboard, removes the
 * field and notifies the HexColorListener. color2 is read-only from outside and changes only
 * through updateColor2, which redraws and, while the field is shown, rewrites its text.
 */
package com.sylador.pixelmotion.view.colordialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.sylador.pixelmotion.R
import app.util.DisplayUtils
import app.util.PaintFactory
import java.util.Locale

/**
 * Shows color1 on the left half and color2 on the right half; a click opens an inline
 * hex editor for color2.
 */
class ColorChangesIndicator(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Called only when Done commits a color, not on each keystroke.
     */
    interface HexColorListener {
        fun onColorEdited(color: Int)
    }

    private var backgroundPaint: Paint? = null
    private val paint: Paint = Paint()
    private val bounds = RectF()

    var color1: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    val color2: Int
        get() = currentColor2
    private var currentColor2: Int = 0

    /**
     * Non-null only while the hex field is shown; updateColor2 checks it to decide whether to
     * rewrite the text.
     */
    private var hexEditText: EditText? = null
    private var hexColorListener: HexColorListener? = null

    private var pickerIcon: ImageView? = null

    init {
        initView()
    }

    private fun initView() {
        // A RelativeLayout skips onDraw by default; this lets the swatch painting run.
        setWillNotDraw(false)
        // Makes taps reach performClick, which opens the hex editor.
        isClickable = true

        color1 = Color.WHITE
        currentColor2 = Color.BLACK
        backgroundPaint = PaintFactory.createCheckerPaint()
        paint.isAntiAlias = true

        addPickerIcon()
    }

    private fun addPickerIcon() {
        pickerIcon = ImageView(context)
        pickerIcon!!.setImageResource(R.drawable.picker)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(ALIGN_PARENT_RIGHT)
        lp.addRule(ALIGN_PARENT_BOTTOM)
        addView(pickerIcon, lp)
    }

    private fun getHexColorDescription(): String {
        return HexColorCodec.format(color2).uppercase(Locale.getDefault())
    }

    fun setColor2(color2: Int) {
        updateColor2(color2)
    }

    fun setHexColorEditedListener(hexColorEditedListener: HexColorListener) {
        this.hexColorListener = hexColorEditedListener
    }

    /**
     * The text watcher passes updateText = false so that the field the user is typing in is not
     * overwritten with its own parsed value.
     */
    fun updateColor2(color2: Int, updateText: Boolean = true) {
        this.currentColor2 = color2
        invalidate()
        if (updateText && hexEditText != null) {
            hexEditText!!.setText(getHexColorDescription())
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insets bounds by 1 px on each side; the same rect is reused for every fill and for the
        // border.
        bounds[1F, 1F, (width - 1).toFloat()] = (height - 1).toFloat()
        canvas.save()
        canvas.clipRect(0F, 0F, width.toFloat(), height.toFloat())
        canvas.drawRect(bounds, backgroundPaint!!)
        canvas.restore()
        paint.style = Paint.Style.FILL
        canvas.save()
        // Splits at the integer half of the width: with width 101, the left half ends at 50.
        canvas.clipRect(0F, 0F, (width / 2).toFloat(), height.toFloat())
        paint.color = color1
        canvas.drawRect(bounds, paint)
        canvas.restore()
        canvas.save()
        canvas.clipRect((width / 2).toFloat(), 0F, width.toFloat(), height.toFloat())
        paint.color = color2
        canvas.drawRect(bounds, paint)
        canvas.restore()
        canvas.save()
        canvas.clipRect(0F, 0F, width.toFloat(), height.toFloat())
        paint.color = Color.DKGRAY
        paint.style = Paint.Style.STROKE
        // The 2 dp stroke is centered on bounds, so half of it lies outside the rect.
        paint.strokeWidth = DisplayUtils.dpToPx(context, 2).toFloat()
        canvas.drawRect(bounds, paint)
        canvas.restore()
    }

    override fun performClick(): Boolean {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_hex_color_form, null)
        // The inflated layout root must be an EditText, or this cast throws.
        hexEditText = v as EditText
        hexEditText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        hexEditText!!.setBackgroundDrawable(ColorSwatchDrawable())
        hexEditText!!.setText(getHexColorDescription())
        hexEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                try {
                    // Unparseable text turns red and leaves color2 unchanged.
                    val color = HexColorCodec.parse(charSequence.toString())
                    hexEditText!!.setTextColor(Color.BLACK)
                    updateColor2(color, false)
                } catch (e: IllegalArgumentException) {
                    hexEditText!!.setTextColor(Color.RED)
                }
            }
            override fun afterTextChanged(editable: Editable) {}
        })
        hexEditText!!.setOnEditorActionListener { v, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                val text = hexEditText!!.text.toString()

                // Only 6 to 9 characters are tried, so a 3-character entry turns red without being
                // parsed.
                if (text.length > 5 && text.length < 10) {
                    try {
                        val color = HexColorCodec.parse(text)

                        updateColor2(color)

                        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)

                        // Clearing the reference stops later updateColor2 calls from writing into
                        // the removed field.
                        removeView(hexEditText)
                        hexEditText = null

                        hexColorListener?.onColorEdited(color)
                    } catch (e: IllegalArgumentException) {
                        hexEditText!!.setTextColor(Color.RED)
                    }
                } else {
                    hexEditText!!.setTextColor(Color.RED)
                }
                // Consumes Done; other actions return false so default handling applies.
                true
            } else false
        }
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(hexEditText, lp)
        // Posted so that focus, cursor and keyboard are set after the field has been added.
        hexEditText!!.post {
            hexEditText!!.requestFocus()
            hexEditText!!.setSelection(hexEditText!!.text.length)
            val imm = hexEditText!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(hexEditText, 0)
        }
        return true
    }

    /**
     * Background for the hex field: a white box outlined in color2. It reads the outer view's
     * width and height rather than its own bounds, which match because the field fills the view.
     */
    inner class ColorSwatchDrawable : Drawable() {

        private val paint = Paint()
        private val bounds = RectF()

        override fun draw(canvas: Canvas) {
            bounds[1F, 1F, (width - 1).toFloat()] = (height - 1).toFloat()
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            canvas.drawRect(bounds, paint)
            paint.color = color2
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = DisplayUtils.dpToPx(context, 2).toFloat()
            canvas.drawRect(bounds, paint)
        }

        override fun setAlpha(i: Int) {
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
        }

        override fun getOpacity(): Int {
            return PixelFormat.UNKNOWN
        }

        /**
         * Padding equal to the 2 dp border keeps the text inside it; returning true tells the view
         * to apply the padding.
         */
        override fun getPadding(padding: Rect): Boolean {
            val i = DisplayUtils.dpToPx(context, 2)
            padding.top = i
            padding.left = i
            padding.right = i
            padding.bottom = i
            return true
        }
    }
}
