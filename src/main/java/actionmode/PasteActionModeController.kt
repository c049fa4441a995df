/*
 * Drives the panel for a pending paste: it shows the panel, keeps its origin label current, and
 * commits or drops the pasted pixels when the panel closes. On construction it registers a
 * listener on the Paste. Through that listener, drawing progress refreshes the label and the paint
 * view, and a reset of the paste takes the panel off the strip. toggleInstrument puts the panel on
 * the strip, and createView builds the label row.
 */
package actionmode

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.editor.instrument.InstrumentPanel
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.Paste

/**
 * The paste tool's panel, shown while pasted (or lifted) pixels are being moved and transformed:
 * their top-left corner. Closing the panel commits the paste; cancel drops it.
 */
class PasteActionModeController(private val paste: Paste) : InstrumentPanel() {
    /**
     * Set by createView and cleared by release, so label updates before the view exists or after
     * it is gone are skipped.
     */
    private var originText: TextView? = null

    /** Shows the panel for the pending paste, unless it is already shown. */
    fun toggleInstrument() {
        val modes = activity?.vb?.actionModesView ?: return
        // The panel is never pushed twice, so repeated calls only refresh the label.
        if (!modes.containsActionMode(this)) modes.pushActionMode(this)
        updateOriginText()
    }

    override fun resetPreview(): Boolean {
        if (paste.isOnLongEditingState) {
            paste.reset()
            return true
        }
        return false
    }

    override fun createView(): View {
        val layout = LayoutInflater.from(activity!!).inflate(R.layout.instrument_preview_text, null) as RelativeLayout
        originText = layout.findViewById(R.id.origin_text)
        layout.setOnClickListener { activity?.onPerformerReselected(paste) }
        updateOriginText()
        return wrapWithControls(activity!!, layout)
    }

    override fun release() {
        originText = null
        // Committed before close, whose reset drops the clipboard data; closing (after a commit
        // or a cancel) takes a pushed paste off the paint view's performers, so the strip's tool
        // draws again.
        if (paste.isOnLongEditingState)
            paste.finishEditing()?.let { activity?.vb?.vPaintView?.sendPaintCommand(it) }
        paste.close()
        activity?.updateUndoRedoState()
    }

    private fun updateOriginText() {
        val text = originText ?: return
        val coords = paste.getCoords()
        // Coordinates are truncated, not rounded: an origin of 12.7, 3.2 shows as 12, 3.
        text.text = String.format(activity!!.getString(R.string.origin_format), coords[0].toInt(), coords[1].toInt())
    }

    private val pasteListener = object : PaintPerformer.PaintPerformerListener {
        override fun onStartDraw() {}

        override fun onDrawProgress() {
            updateOriginText()
            activity?.vb?.vPaintView?.postInvalidate()
        }

        override fun onDrawFinish() {
            updateOriginText()
        }

        override fun onPropertiesChanged() {
            activity?.vb?.vPaintView?.postInvalidate()
        }

        override fun onReset() {
            activity?.vb?.vPaintView?.postInvalidate()
            activity?.vb?.actionModesView?.removeActionMode(this@PasteActionModeController, true)
        }
    }

    /**
     * Kotlin initialises members in source order, so this runs after pasteListener is set; moved
     * above that declaration, it would assign null.
     */
    init {
        paste.listener = pasteListener
    }
}
