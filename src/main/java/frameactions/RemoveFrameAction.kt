/*
 * Removes a frame as a PaintOperation. Each forward apply looks up the frame at index again,
 * remembers it in removed, and takes it out. afterApply reinserts it only if it is absent.
 * apply(project, true) releases its layers only while it is out of the list.
 */
package frameactions

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation
import kotlinx.coroutines.runBlocking

/**
 * Undoable removal of the frame at [index]. Undo puts the same frame back at its place; once the
 * removal leaves the history (apply(project, true)) the frame's layer files are deleted.
 */
class RemoveFrameAction(private val index: Int) : PaintOperation() {
    private var removed: Frame? = null

    override fun requiresLayer(): Boolean = true

    override fun isMergeable(): Boolean = false

    override fun getFrame(): FrameLayer? = null

    override fun setFrame(frameLayer: FrameLayer?) {}

    override fun apply(project: Project, revert: Boolean) {
        if (revert) {
            // Layers are released only when the frame is absent, that is, when the removal is the
            // state in effect.
            removed?.let { if (!project.frames.contains(it)) it.releaseLayers() }
            return
        }
        // An out-of-range index, or an attempt to remove the last remaining frame, does nothing
        // and leaves removed as it was.
        if (index !in project.frames.indices || project.frames.size < 2) return
        val frame = project.frames[index]
        removed = frame
        if (project.currentFrame == frame) {
            // The list holds at least two frames here, so index 1 exists when the removed frame is
            // first.
            val neighbour = project.frames[if (index > 0) index - 1 else 1]
            runBlocking { project.selectFrame(neighbour, true, false) }
        }
        keepCurrentFrame(project) { project.frames.removeAt(index) }
    }

    override fun afterApply(project: Project) {
        val frame = removed ?: return
        if (!project.frames.contains(frame)) {
            keepCurrentFrame(project) { project.frames.add(index.coerceIn(0, project.frames.size), frame) }
        }
    }
}
