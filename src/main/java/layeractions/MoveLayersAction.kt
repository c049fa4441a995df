/*
 * The first forward apply creates each layer through the project and records frame, clamped
 * position and layer object in inserted. Later forward applies reuse that record and skip layers
 * already present. afterApply removes them in reverse order. Every list change saves the selected
 * layer beforehand and restores it with keepSelection.
 */
package layeractions

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation

/**
 * Undoable insertion of layers: for each (frame, index, source) a new layer goes in at index, blank
 * when source is null, else a copy of source. Undo takes them out again; redo puts the same layer
 * objects back.
 */
class MoveLayersAction(private val layers: List<Triple<Frame, Int, FrameLayer?>>) : PaintOperation() {
    private val inserted = ArrayList<Triple<Frame, Int, FrameLayer>>()

    override fun requiresLayer(): Boolean = true

    override fun isMergeable(): Boolean = false

    override fun getFrame(): FrameLayer? = null

    override fun setFrame(frameLayer: FrameLayer?) {}

    override fun apply(project: Project, revert: Boolean) {
        if (revert) return
        if (inserted.isEmpty()) {
            for ((frame, index, source) in layers) {
                val layer = if (source == null) project.createLayer(frame) else project.copyLayer(source, frame)
                val selected = frame.selectedLayer
                // Clamped so an index past the end appends: index 9 in a frame of 4 layers becomes
                // 4.
                val position = index.coerceIn(0, frame.layers.size)
                frame.layers.add(position, layer)
                keepSelection(frame, selected)
                inserted.add(Triple(frame, position, layer))
            }
        } else {
            for ((frame, position, layer) in inserted) {
                // Skipping present layers keeps a repeated forward apply from inserting the same
                // object twice.
                if (frame.layers.contains(layer)) continue
                val selected = frame.selectedLayer
                frame.layers.add(position.coerceIn(0, frame.layers.size), layer)
                keepSelection(frame, selected)
            }
        }
    }

    override fun afterApply(project: Project) {
        // Undone last-inserted first, so the positions recorded for earlier insertions are not
        // disturbed.
        for ((frame, _, layer) in inserted.asReversed()) {
            val selected = frame.selectedLayer
            frame.layers.remove(layer)
            // If the removed layer was selected, passing null makes keepSelection clamp the old
            // index instead.
            keepSelection(frame, if (selected == layer) null else selected)
        }
    }
}
