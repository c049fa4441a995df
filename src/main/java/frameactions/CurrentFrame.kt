/*
 * Shared by the frame actions, so inserting or removing a frame never leaves currentFrameIndex
 * pointing at a shifted position.
 */
package frameactions

import app.frame.Project

/** Runs [change] on the frame list and points currentFrameIndex at the same frame object again. */
internal inline fun keepCurrentFrame(project: Project, change: () -> Unit) {
    val current = project.currentFrame
    change()
    if (current != null) {
        val index = project.frames.indexOf(current)
        // When the current frame is no longer in the list, the index is left unchanged.
        if (index >= 0) project.currentFrameIndex = index
    }
}
