/*
 * Shows the eyedropper's colour comparison and reports colours through an ActionListener set by
 * the caller. A typed hex colour, cancel and close all end with setEnabled(false) on that
 * listener. The panel does not remove itself from the strip here.
 */
package app.editor.instrument

import android.view.View
import app.util.DisplayUtils
import com.sylador.pixelmotion.model.paint.performer.Eyedropper
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.view.colordialog.ColorChangesIndicator

/**
 * The eyedropper's panel: the current foreground colour beside the colour under the finger. A tap
 * on the indicator lets the colour be typed as hex; a confirmed entry is chosen like a picked one.
 * Closing or cancelling the panel turns the eyedropper off.
 */
class EyedropperActionModeController(private val eyedropper: Eyedropper) : InstrumentPanel() {
    interface ActionListener {
        fun onColorChoosed(argb: Int)
        fun setEnabled(isEnabled: Boolean)
    }

    /**
     * Non-null only between createView and release; it can be read from outside but is set only
     * here.
     */
    var indicator: ColorChangesIndicator? = null
        private set
    private var actionListener: ActionListener? = null

    fun setActionListener(listener: ActionListener) {
        actionListener = listener
    }

    override fun createView(): View {
        val context = activity!!
        val view = ColorChangesIndicator(context, null)
        // Both colours start as the foreground colour, so no change shows until a new colour is
        // picked.
        view.color1 = with(PaintPerformer.Companion) { foregroundColor }
        view.updateColor2(with(PaintPerformer.Companion) { foregroundColor })
        view.setHexColorEditedListener(object : ColorChangesIndicator.HexColorListener {
            override fun onColorEdited(color: Int) {
                // Recorded on the eyedropper before the listener hears of it.
                eyedropper.lastChoosedColor = color
                actionListener?.onColorChoosed(color)
                actionListener?.setEnabled(false)
            }
        })
        indicator = view
        val row = wrapWithControls(context, view)
        // The indicator would otherwise take all the height it is offered.
        view.layoutParams.height = DisplayUtils.dpToPx(context, 48)
        return row
    }

    override fun release() {
        indicator = null
    }

    override fun cancel(): Boolean {
        // Without a listener, nothing is turned off and cancel reports false.
        val listener = actionListener ?: return false
        listener.setEnabled(false)
        return true
    }

    override fun onCloseClick() {
        actionListener?.setEnabled(false)
    }
}
