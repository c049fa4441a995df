/*
 * Toggles eyedropper mode from the editor's bottom toolbar. Its enabled state is kept in its own
 * field, and turning it on applies the shared Eyedropper performer to the editor. It also pushes
 * an action mode with a color indicator and shows the color history strip. Turning it off closes
 * the performer and removes that action mode. Callbacks from the Eyedropper update the indicator
 * and the performer's last color, then pass the events on to listener; a final pick also turns the
 * mode off.
 */
package com.sylador.pixelmotion.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import app.editor.instrument.EyedropperActionModeController
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.model.paint.performer.Eyedropper
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.view.paintview.PaintView

class EyedropperButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageButton(context, attrs, defStyle) {
    private var actionMode: EyedropperActionModeController? = null
    /**
     * Backs isEnabled. Because setEnabled never calls super, the View itself stays enabled and
     * keeps receiving clicks while this flag is false.
     */
    private var enabledState = false
    private var paintView: PaintView? = null
    var colorHistoryView: ColorsHistoryRecyclerView? = null
    var actionModesView: InstrumentActionModesView? = null
    var listener: Eyedropper.EyedropperListener? = null
    /**
     * Taken from the app-wide repository, so every button shares one performer and its listener is
     * replaced by each new instance.
     */
    var eyeDropper: Eyedropper = PMApp.getInstance().paintPerformersRepository.getPaintPerformer(Eyedropper::class.java) as Eyedropper
    private val eyeDropperListener: Eyedropper.EyedropperListener = object : Eyedropper.EyedropperListener {
        // A final pick stores the color, shows it, tells the listener and then leaves eyedropper
        // mode.
        override fun onColorChoosed(argb: Int) {
            eyeDropper.lastChoosedColor = argb
            actionMode?.indicator?.updateColor2(argb)
            listener?.onColorChoosed(argb)
            isEnabled = false
        }

        override fun onReset() {
            actionMode?.let { actionModesView?.removeActionMode(it) }
        }

        // A preview updates the same state as a pick but keeps the mode on.
        override fun onColorPreview(argb: Int) {
            actionMode?.indicator?.updateColor2(argb)
            eyeDropper.lastChoosedColor = argb
            listener?.onColorPreview(argb)
        }
    }

    init {
        eyeDropper.setListener(eyeDropperListener)
        setBackgroundResource(R.drawable.bottom_toolbar_item_selector)
        // Applies the off state, with its icon and cleanup, before the user interacts with the
        // button.
        isEnabled = false
    }

    override fun isEnabled(): Boolean {
        return enabledState
    }

    /**
     * Flips the stored state before super runs any click listener, so listeners see the new state.
     */
    override fun performClick(): Boolean {
        isEnabled = !isEnabled
        return super.performClick()
    }

    override fun setEnabled(enabled: Boolean) {
        enabledState = enabled
        setImageResource(if (enabled) R.drawable.ic_pipette_alt_svgrepo_com else R.drawable.ic_pipette_svgrepo_com)
        colorHistoryView?.visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE
        if (enabled) {
            (context as? EditorActivity)?.applyPaintPerformer(eyeDropper, PaintView.PerformerPushMode.PUSH)
            // A new controller is taken each time the mode turns on and kept so that turning it
            // off can remove the same instance.
            actionMode = eyeDropper.getActionModeController(context as EditorActivity)!! as EyedropperActionModeController
            actionMode!!.setActionListener(object : EyedropperActionModeController.ActionListener {
                override fun onColorChoosed(argb: Int) {
                    listener?.onColorChoosed(argb)
                }

                override fun setEnabled(isEnabled: Boolean) {
                    this@EyedropperButton.isEnabled = isEnabled
                }
            })
            actionModesView?.pushActionMode(actionMode!!)
            // Seeds the indicator's color with the current foreground color until the user picks
            // another.
            eyeDropper.lastChoosedColor = with(PaintPerformer.Companion) { foregroundColor }
        } else {
            // Turning the mode off closes the performer before its action mode is removed.
            eyeDropper.close()
            actionMode?.let { actionModesView?.removeActionMode(it) }
        }
    }

    fun setPaintView(paintView: PaintView) {
        this.paintView = paintView
    }
}
