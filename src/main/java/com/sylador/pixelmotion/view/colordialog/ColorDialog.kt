/*
 * Builds a colour picker from plain views made in code, all held in one vertical root. Every route
 * that changes the colour goes through select: the sliders, a hex edit on the indicator, a history
 * tap and setColor. select stores the pending colour and moves the sliders to match. The pending
 * colour leaves the dialog only when OK is pressed; Cancel drops it. Each call to show wraps that
 * same root in a new AlertDialog.
 */
package com.sylador.pixelmotion.view.colordialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.util.DisplayUtils
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.view.ColorsHistoryRecyclerView

/**
 * The colour dialog (EditorActivity knows it as ColorPickerDialog, the shape settings as
 * ColorDialog). It shows the old colour beside the new one (a tap there edits the new one as hex),
 * optionally the project's colour history, and one slider per channel; alpha only when enabled.
 * OK hands the new colour to the listener (and, with the history shown, to the project's history).
 */
class ColorDialog(private val context: Context) {
    interface ColorChangeListener {
        fun onColorChanged(color: Int)
    }

    class ColorDialogFactory {
        fun create(context: Context): ColorDialog = ColorDialog(context)
    }

    companion object {
        @JvmField
        val factory = ColorDialogFactory()

        /**
         * Delegates to the shared factory, so Java callers can write ColorDialog.create(context).
         */
        @JvmStatic
        fun create(context: Context): ColorDialog = factory.create(context)
    }

    /**
     * The pending new colour. It stays black until setColor or another select call.
     */
    private var color = Color.BLACK
    private var alphaEnabled = false
    private var colorChangeListener: ColorChangeListener? = null
    /**
     * True while select moves the sliders, so their change callbacks do not feed back into select.
     */
    private var updatingBars = false

    val indicator = ColorChangesIndicator(context, null)

    /** Built by setShowHistory(true); a tap on a swatch makes that colour the new one. */
    var colorsHistoryView: ColorsHistoryRecyclerView? = null
        private set

    private val root = LinearLayout(context)
    private val alphaRow: View
    /**
     * Slots 0 to 3 hold alpha, red, green and blue, matching the order of the labels.
     */
    private val bars = arrayOfNulls<SeekBar>(4)

    init {
        root.orientation = LinearLayout.VERTICAL
        val pad = DisplayUtils.dpToPx(context, 12)
        root.setPadding(pad, pad, pad, pad)
        // The indicator is child 0. setShowHistory inserts the history at index 1, between the
        // indicator and the slider rows.
        root.addView(indicator, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 48)))
        indicator.setHexColorEditedListener(object : ColorChangesIndicator.HexColorListener {
            override fun onColorEdited(color: Int) {
                select(color)
            }
        })
        val labels = intArrayOf(R.string.color_dialog_alpha, R.string.color_dialog_red, R.string.color_dialog_green, R.string.color_dialog_blue)
        var firstRow: View? = null
        for (i in 0 until 4) {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            val label = TextView(context)
            label.setText(labels[i])
            row.addView(label, LinearLayout.LayoutParams(DisplayUtils.dpToPx(context, 24), LinearLayout.LayoutParams.WRAP_CONTENT))
            val bar = SeekBar(context)
            // 255 is the top of one 8-bit colour channel, so a slider's progress is the channel
            // value.
            bar.max = 255
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // A user drag rebuilds the colour from all four sliders. Programmatic moves
                    // made inside select are skipped by the flag.
                    if (!updatingBars) select(colorFromBars())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            bars[i] = bar
            row.addView(bar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            root.addView(row)
            if (i == 0) firstRow = row
        }
        // The alpha row is the first slider row, and it stays hidden until setAlphaEnabled(true).
        alphaRow = firstRow!!
        alphaRow.visibility = View.GONE
    }

    fun setAlphaEnabled(enabled: Boolean) {
        alphaEnabled = enabled
        alphaRow.visibility = if (enabled) View.VISIBLE else View.GONE
        // Turning alpha off re-selects the current colour, which forces its alpha back to 255.
        if (!enabled) select(color)
    }

    fun setShowHistory(show: Boolean) {
        // The history view is built at most once; later calls only switch its visibility.
        if (show && colorsHistoryView == null) {
            val history = ColorsHistoryRecyclerView(context)
            history.listener = object : ColorsHistoryRecyclerView.ColorSelectionListener {
                override fun onColorSelected(color: Int) {
                    select(color)
                }
            }
            root.addView(history, 1, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 40)))
            colorsHistoryView = history
        }
        colorsHistoryView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The colour the dialog starts from: shown as the old one and as the new one. */
    fun setColor(color: Int) {
        // color1 is the old side of the indicator, and select fills the new side.
        indicator.color1 = color
        select(color)
    }

    fun setColorChangeListener(listener: ColorChangeListener) {
        colorChangeListener = listener
    }

    /**
     * Replaces any earlier listener, since the dialog holds only one.
     */
    fun setListener(listener: (Int) -> Unit) {
        colorChangeListener = object : ColorChangeListener {
            override fun onColorChanged(color: Int) = listener(color)
        }
    }

    fun show() {
        AlertDialog.Builder(context)
            .setView(root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // A picked colour enters the shown project's history at once.
                colorsHistoryView?.project?.addColorToHistory(color)
                colorChangeListener?.onColorChanged(color)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Makes [newColor] the new colour (opaque unless alpha is enabled) and moves the sliders. */
    private fun select(newColor: Int) {
        // With alpha disabled the top byte is forced to FF: 0x00FF0000 becomes 0xFFFF0000.
        color = if (alphaEnabled) newColor else newColor or (0xFF shl 24)
        indicator.updateColor2(color)
        updatingBars = true
        // The alpha slider is set even while hidden, so colorFromBars reads 255 there after an
        // opaque select.
        bars[0]?.progress = Color.alpha(color)
        bars[1]?.progress = Color.red(color)
        bars[2]?.progress = Color.green(color)
        bars[3]?.progress = Color.blue(color)
        updatingBars = false
    }

    private fun colorFromBars(): Int =
        Color.argb(bars[0]!!.progress, bars[1]!!.progress, bars[2]!!.progress, bars[3]!!.progress)
}
