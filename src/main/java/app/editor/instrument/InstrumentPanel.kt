/*
 * Gives each tool panel its activity reference, a row that pairs the tool's own view with a close
 * button, and default hooks for release, cancel and configuration changes. The row it builds is
 * remembered so setActive can dim it.
 */
package app.editor.instrument

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.sylador.pixelmotion.activity.editor.EditorActivity

/**
 * Base of the editor's action panels: the strip a tool shows in InstrumentActionModesView while it
 * edits. The activity is set by PaintPerformer.getActionModeController and cleared on destroy.
 */
abstract class InstrumentPanel {
    /**
     * Null until attached and after destroy; subclasses use activity!! in createView, so a panel
     * must be attached before it is pushed.
     */
    var activity: EditorActivity? = null

    /** The row built by wrapWithControls, dimmed while the panel's tool is not the active one. */
    private var controlsView: View? = null

    fun attachActivity(activity: EditorActivity?) {
        this.activity = activity
    }

    fun setActive(active: Boolean) {
        // Does nothing until wrapWithControls has built a row.
        controlsView?.alpha = if (active) 1f else 0.5f
    }

    /** Builds the panel's view; called each time the panel is pushed. */
    abstract fun createView(): View

    /** Called when the panel is taken off InstrumentActionModesView. */
    open fun release() {
    }

    open fun onConfigurationChanged(newConfig: Configuration) {
    }

    /** Discards what the tool is editing; true when something was discarded. */
    open fun cancel(): Boolean = resetPreview()

    /**
     * By default nothing is discarded, so cancel also returns false.
     */
    open fun resetPreview(): Boolean = false

    /** The close control: takes the panel off, which releases (commits) it. */
    protected open fun onCloseClick() {
        activity?.vb?.actionModesView?.removeActionMode(this, true)
    }

    /** Puts [view] in a row with the panel's close control. */
    fun wrapWithControls(context: Context, view: View): View {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 gives the tool's view all the width the close button leaves.
        row.addView(view, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val close = ImageButton(context)
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        close.setOnClickListener { onCloseClick() }
        row.addView(close, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        controlsView = row
        return row
    }
}
