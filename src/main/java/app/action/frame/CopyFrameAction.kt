/*
 * Records which layer is selected in a source frame, makes the frame at index to sync its
 * selection with that source, and selects the layer the sync returns. afterApply then selects the
 * recorded layer in the source frame again. Reverting does nothing.
 */
package app.action.frame

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation
import kotlinx.coroutines.runBlocking

class CopyFrameAction(val previousFrame: Frame, val to: Int) : PaintOperation() {

    private var savedLayer: FrameLayer? = null

    override fun requiresLayer(): Boolean = true

    // Any assigned layer is discarded; this operation never keeps one.
    override fun getFrame(): FrameLayer? = null

    override fun setFrame(frameLayer: FrameLayer?) {}

    override fun isMergeable(): Boolean = false

    override fun apply(project: Project, revert: Boolean) {
        if(revert) {
            return
        }
        else {
            // This is captured before the sync so afterApply can reselect it. It stays null until
            // apply runs with revert false.
            savedLayer = previousFrame.selectedLayer

            val layer = project.frames[to].syncSelectionWith(previousFrame)

            runBlocking {
                // runBlocking holds the calling thread until the suspend call selecting the synced
                // layer completes.
                project.selectLayer(project.frames[to], layer, true)
            }
        }
    }

    fun getSavedLayer() = savedLayer

    override fun afterApply(project: Project) {
        runBlocking {
            project.selectLayer(previousFrame, getSavedLayer(), true)
        }
    }
}
