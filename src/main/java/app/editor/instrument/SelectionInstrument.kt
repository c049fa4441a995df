/*
 * Gives PlacementPanel the selection's bounds during a long edit.
 */
package app.editor.instrument

import android.graphics.RectF
import com.sylador.pixelmotion.model.paint.performer.Selection

/**
 * The selection tool's panel, shown while a rectangle or oval selection is being placed: its origin
 * and size. Closing the panel applies the selection; cancel discards it.
 */
class SelectionInstrument(private val performer: Selection) : PlacementPanel(performer) {
    override fun placement(): RectF? = if (performer.isOnLongEditingState)
        /**
         * Built from origin and size: left 4, top 6, width 10 and height 3 give right 14 and
         * bottom 9.
         */
        RectF(performer.left, performer.top, performer.left + performer.width, performer.top + performer.height) else null

    init {
        performer.setListener(performerListener)
    }
}
