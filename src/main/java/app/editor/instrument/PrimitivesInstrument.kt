/*
 * Gives PlacementPanel the shape's rectangle while a shape preview exists.
 */
package app.editor.instrument

import android.graphics.RectF
import com.sylador.pixelmotion.model.paint.performer.Primitives

/**
 * The shape tool's panel, shown while a shape is being placed: its origin and size. Closing the
 * panel commits the shape; cancel discards it.
 */
class PrimitivesInstrument(private val performer: Primitives) : PlacementPanel(performer) {
    override fun placement(): RectF? = if (performer.hasPreview()) performer.primitiveRect else null

    init {
        // performerListener is built in PlacementPanel, whose initialisers run first, so it is
        // non-null here.
        performer.setListener(performerListener)
    }
}
