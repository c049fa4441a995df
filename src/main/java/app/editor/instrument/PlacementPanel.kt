/*
 * Shares the logic of the shape and selection panels; subclasses only say where the placed item
 * is. This class shows the item's origin and size, pushes itself when drawing starts, removes
 * itself on reset and commits on release. Subclasses must register performerListener with their
 * performer.
 */
package app.editor.instrument

import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer

/**
 * Base of the shape and selection panels, shown while a shape or a rectangle or oval selection is
 * being placed: its origin and size. Closing the panel commits what is placed; cancel discards it.
 */
abstract class PlacementPanel(private val performer: PaintPerformer) : InstrumentPanel() {
    /**
     * Present only between createView and release; label updates outside that span are skipped.
     */
    private var originText: TextView? = null

    /** The bounds of what is placed, or null while nothing is placed. */
    protected abstract fun placement(): RectF?

    override fun resetPreview(): Boolean {
        if (placement() != null) {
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
        // When the performer is not in a long edit, for example after cancel, nothing is sent or
        // reset.
        if (performer.isOnLongEditingState) {
            // Committed before reset, which would otherwise discard what is placed.
            val command = performer.finishEditing()
            activity?.vb?.vPaintView?.sendPaintCommand(command)
            performer.reset()
        }
        // Refreshed on every release, whether or not a command was sent.
        activity?.updateUndoRedoState()
    }

    private fun updateOriginText() {
        val text = originText ?: return
        val rect = placement()
        // A placement with left 2, top 3, right 10 and bottom 8 shows origin 2, 3 and size 8 by 5;
        // fractions are truncated.
        text.text = if (rect == null) "" else String.format(activity!!.getString(R.string.origin_and_size_format),
            rect.left.toInt(), rect.top.toInt(), rect.width().toInt(), rect.height().toInt())
    }

    protected val performerListener = object : PaintPerformer.PaintPerformerListener {
        override fun onPropertiesChanged() {
            activity?.vb?.vPaintView?.postInvalidate()
        }

        override fun onStartDraw() {
            // Each new drag brings the panel onto the strip.
            activity?.vb?.actionModesView?.pushActionMode(this@PlacementPanel)
        }

        override fun onDrawProgress() {
            updateOriginText()
        }

        override fun onDrawFinish() {
            updateOriginText()
        }

        override fun onReset() {
            activity?.vb?.vPaintView?.postInvalidate()
            // Goes through removeActionMode, the same path as the close control.
            activity?.vb?.actionModesView?.removeActionMode(this@PlacementPanel, true)
        }
    }
}
