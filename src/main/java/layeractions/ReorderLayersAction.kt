/*
 * Each forward apply replays the moves in order. afterApply replays them backwards with from and
 * to swapped, which restores the original order.
 */
package layeractions

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation

/**
 * Undoable moves of layers, each given as (frame, from, to): the layer at index from ends up at
 * index to. The selected layer stays selected.
 */
class ReorderLayersAction(private val moves: List<Triple<Frame, Int, Int>>) : PaintOperation() {

    override fun requiresLayer(): Boolean = true

    override fun isMergeable(): Boolean = false

    override fun getFrame(): FrameLayer? = null

    override fun setFrame(frameLayer: FrameLayer?) {}

    override fun apply(project: Project, revert: Boolean) {
        if (revert) return
        for ((frame, from, to) in moves) move(frame, from, to)
    }

    override fun afterApply(project: Project) {
        for ((frame, from, to) in moves.asReversed()) move(frame, to, from)
    }

    private fun move(frame: Frame, from: Int, to: Int) {
        // Out-of-range or no-op moves are skipped in both directions.
        if (from !in frame.layers.indices || to !in frame.layers.indices || from == to) return
        val selected = frame.selectedLayer
        // Example: [a,b,c] with from 0 and to 2 becomes [b,c] after the removal and [b,c,a] after
        // the insert.
        frame.layers.add(to, frame.layers.removeAt(from))
        keepSelection(frame, selected)
    }
}
