/*
 * Edits a single Text performer through a panel that shows its origin and hands the finished text
 * to the paint view. The init block registers a listener so the performer's draw events push or
 * remove this panel as an action mode, redraw the paint view and refresh the origin label.
 * createView caches the inflated views that updateOriginText writes to. release commits any
 * pending preview as a paint command, then resets the performer.
 */
package app.editor.instrument

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.Text

class TextPreviewPanel(private val performer: Text) : InstrumentPanel() {

    /**
     * Returns true only when a preview existed and was discarded, so callers can tell whether
     * anything was reset.
     */
    override fun resetPreview(): Boolean {
        if (performer.hasPreview()) {
            performer.reset()
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private var originText: TextView? = null
    private var layout: RelativeLayout? = null

    override fun createView(): View {
        val view = LayoutInflater.from(activity!!).inflate(R.layout.instrument_preview_text, null)
        layout = view as RelativeLayout
        originText = layout!!.findViewById(R.id.origin_text)
        layout!!.setOnClickListener(
            clickListener
        )
        // Fills the label at once, since the performer may already hold a preview before any
        // progress event arrives.
        updateOriginText()
        return wrapWithControls(activity!!, layout!!)
    }

    override fun release() {
        // With the views cleared first, any later updateOriginText call returns at its null check.
        originText = null
        layout = null
        if (performer.hasPreview()) {
            // The command must be taken before reset, which drops the preview it is built from.
            val command = performer.finishEditing()
            activity?.vb?.vPaintView?.sendPaintCommand(command)
            performer.reset()
        }
        if (activity != null) {
            activity!!.updateUndoRedoState()
        }
    }

    // Shows the text's top-left position while a preview exists
    protected fun updateOriginText() {
        if (originText == null) return
        if (performer.hasPreview()) {
            // Left and top are truncated by toInt(), so 12.9 shows as 12.
            originText!!.text = java.lang.String.format(activity!!.getString(R.string.origin_format), performer.left.toInt(), performer.top.toInt())
        } else {
            originText!!.text = ""
        }
    }

    private val performerListener: PaintPerformer.PaintPerformerListener = object : PaintPerformer.PaintPerformerListener {
        override fun onPropertiesChanged() {
            activity?.vb?.vPaintView?.postInvalidate()
        }

        override fun onStartDraw() {
            activity?.vb?.actionModesView?.pushActionMode(
                this@TextPreviewPanel
            )
        }

        override fun onDrawProgress() {
            updateOriginText()
        }

        override fun onDrawFinish() {
            activity?.vb?.actionModesView?.removeActionMode(
                this@TextPreviewPanel
            )
        }

        override fun onReset() {
            activity?.vb?.vPaintView?.postInvalidate()
            activity?.vb?.actionModesView?.removeActionMode(
                this@TextPreviewPanel
            )
        }
    }

    private val clickListener = View.OnClickListener { v: View? ->
        if (activity != null) {
            activity!!.onPerformerReselected(performer)
        }
    }

    /**
     * Must stay below the performerListener declaration, because property initializers and init
     * blocks run in source order.
     */
    init {
        performer.setListener(performerListener)
    }
}
