package app.editor.instrument

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.Selection

/**
 * The selection tool's panel, shown while a rectangle or oval selection is being placed: its origin
 * and size. Closing the panel applies the selection; cancel discards it.
 */
class SelectionInstrument(private val performer: Selection) : InstrumentPanel() {
    private var originText: TextView? = null

    override fun resetPreview(): Boolean {
        if (performer.isOnLongEditingState) {
            performer.reset()
            return true
        }
        return false
    }

    override fun createView(): View {
        val layout = LayoutInflater.from(activity!!).inflate(R.layout.instrument_preview_text, null) as RelativeLayout
        originText = layout.findViewById(R.id.origin_text)
        layout.setOnClickListener { activity?.onPerformerReselected(performer) }
        updateOriginText()
        return wrapWithControls(activity!!, layout)
    }

    override fun release() {
        originText = null
        if (performer.isOnLongEditingState) {
            // Applied before reset, which would otherwise discard the rectangle or oval.
            val command = performer.finishEditing()
            activity?.vb?.vPaintView?.sendPaintCommand(command)
            performer.reset()
        }
        activity?.updateUndoRedoState()
    }

    private fun updateOriginText() {
        val text = originText ?: return
        if (performer.isOnLongEditingState) {
            text.text = String.format(activity!!.getString(R.string.origin_and_size_format),
                performer.left.toInt(), performer.top.toInt(), performer.width.toInt(), performer.height.toInt())
        } else {
            text.text = ""
        }
    }

    private val performerListener = object : PaintPerformer.PaintPerformerListener {
        override fun onPropertiesChanged() {
            activity?.vb?.vPaintView?.postInvalidate()
        }

        override fun onStartDraw() {
            activity?.vb?.actionModesView?.pushActionMode(this@SelectionInstrument)
        }

        override fun onDrawProgress() {
            updateOriginText()
        }

        override fun onDrawFinish() {
            updateOriginText()
        }

        override fun onReset() {
            activity?.vb?.vPaintView?.postInvalidate()
            activity?.vb?.actionModesView?.removeActionMode(this@SelectionInstrument, true)
        }
    }

    init {
        performer.setListener(performerListener)
    }
}
