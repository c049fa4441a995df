/*
 * Removes layers as a PaintOperation. The first forward apply resolves each (frame, index) to a
 * layer object and stores it in removed, and later forward applies remove those same objects.
 * afterApply reinserts them lowest index first, so each one lands at its recorded index. Indices
 * out of range are skipped.
 */
package layeractions

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation

/**
 * Undoable removal of layers, each given as (frame, index). Undo puts the same layers back at their
 * places; once the removal leaves the history (apply(project, true)) their files are deleted.
 */
class RemoveLayersAction(private val layers: List<Pair<Frame, Int>>) : PaintOperation() {
    private val removed = ArrayList<Triple<Frame, Int, FrameLayer>>()

    override fun requiresLayer(): Boolean = true

    override fun isMergeable(): Boolean = false

    override fun getFrame(): FrameLayer? = null

    override fun setFrame(frameLayer: FrameLayer?) {}

    override fun apply(project: Project, revert: Boolean) {
        if (revert) {
            for ((frame, _, layer) in removed) {
                // Only layers that are out of their frame lose their files; a layer that was put
                // back is left alone.
                if (!frame.layers.contains(layer)) layer.deleteFiles()
            }
            return
        }
        if (removed.isEmpty()) {
            // Highest index first, so earlier removals do not shift the later ones.
            for ((frame, index) in layers.sortedByDescending { it.second }) {
                if (index in frame.layers.indices) removed.add(Triple(frame, index, frame.layers[index]))
            }
        }
        for ((frame, _, layer) in removed) {
            val selected = frame.selectedLayer
            frame.layers.remove(layer)
            // When the removed layer was the selected one, the selection falls back to the clamped
            // old index.
            keepSelection(frame, if (selected == layer) null else selected)
        }
    }

    override fun afterApply(project: Project) {
        // Example: removing 1 and 3 from [a,b,c,d] drops d, then b, giving [a,c]. Reinserting b at
        // 1 and then d at 3 gives [a,b,c,d] again.
        for ((frame, index, layer) in removed.asReversed()) {
            if (frame.layers.contains(layer)) continue
            val selected = frame.selectedLayer
            frame.layers.add(index.coerceIn(0, frame.layers.size), layer)
            keepSelection(frame, selected)
        }
    }
}
