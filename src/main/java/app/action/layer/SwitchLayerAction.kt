/*
 * Changes which layer of a frame is drawn on the canvas. apply draws the layer at index to, and
 * afterApply draws the layer at index from. Reverting does nothing, and the operation never stores
 * a layer.
 */
package app.action.layer

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation
import kotlinx.coroutines.runBlocking

class SwitchLayerAction(
    val previousFrame: Frame,
    val from: Int,
    val to: Int
) : PaintOperation() {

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
            runBlocking {
                // Both indexes are used as given, with no range check against
                // previousFrame.layers.
                project.drawLayerOnCanvas(previousFrame, previousFrame.layers[to], true)
            }
        }
    }

    override fun afterApply(project: Project) {
        // This returns the canvas to the layer that was shown before the switch.
        runBlocking {
            project.drawLayerOnCanvas(previousFrame, previousFrame.layers[from], true)
        }
    }
}
