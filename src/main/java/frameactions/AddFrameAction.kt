/*
 * Implements frame insertion as a PaintOperation whose forward apply inserts and whose afterApply
 * removes. The first forward apply creates the frame through the project and keeps it in added.
 * Later forward applies put that object back at index, clamped to the list size, only if it is
 * missing. Every list change runs inside keepCurrentFrame, so the current frame remains the same
 * object.
 */
package frameactions

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation
import kotlinx.coroutines.runBlocking

/**
 * Undoable insertion of a frame at [index]: a blank one, or a copy of [copy]. Done and redone by
 * apply(project, false), undone by afterApply; the frame object is kept, so a redo puts the same
 * frame back.
 */
class AddFrameAction(private val index: Int, private val copy: Frame?) : PaintOperation() {
    private var added: Frame? = null

    override fun requiresLayer(): Boolean = true

    override fun isMergeable(): Boolean = false

    override fun getFrame(): FrameLayer? = null

    override fun setFrame(frameLayer: FrameLayer?) {}

    override fun apply(project: Project, revert: Boolean) {
        // Leaving the history changes nothing: the frame simply stays.
        if (revert) return
        val frame = added
        if (frame == null) {
            added = project.createFrame(index, copy)
        } else if (!project.frames.contains(frame)) {
            keepCurrentFrame(project) { project.frames.add(index.coerceIn(0, project.frames.size), frame) }
        }
    }

    override fun afterApply(project: Project) {
        val frame = added ?: return
        val position = project.frames.indexOf(frame)
        if (position < 0) return
        // The current frame is never left pointing at a removed frame.
        if (project.currentFrame == frame && project.frames.size > 1) {
            val neighbour = project.frames[if (position > 0) position - 1 else 1]
            runBlocking { project.selectFrame(neighbour, true, false) }
        }
        keepCurrentFrame(project) { project.frames.remove(frame) }
    }
}
