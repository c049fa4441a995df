/*
 * Merges one layer's display bitmap into another layer of the same frame. A forward apply takes
 * the source layer out of the frame, selects the target, and draws the source onto the target's
 * work canvas. A revert draws the source onto the target's base canvas, then resets the source's
 * bitmaps and deletes its files. afterApply puts the source back at its old position and reselects
 * the layer that was selected before.
 */
package app.action.layer

import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.PaintOperation
import kotlinx.coroutines.runBlocking

class MergeLayerAction(
    val currentFrame: Frame,
    val layerToMergeTo: FrameLayer,
    private val layerToMergeFrom: FrameLayer
) : PaintOperation() {

    /**
     * This is an index into currentFrame.layers. It is read only after afterApply has reinserted
     * the source layer, so it refers to the full list.
     */
    private var previouslySelectedLayer = 0
    private var insertIndex = 0

    override fun requiresLayer(): Boolean = true

    override fun apply(project: Project, revert: Boolean) {
        if (revert) {
            val tempBitmap = layerToMergeFrom.getDisplayBitmap()
            if (tempBitmap != null) {
                val canvas = layerToMergeTo.ensureBaseCanvas()
                if (canvas != null) {
                    canvas.drawBitmap(tempBitmap, 0F, 0F, null)
                }
            }

            layerToMergeFrom.resetBitmaps(false)
            layerToMergeFrom.deleteFiles()
        } else {
            if (currentFrame.layers.contains(layerToMergeFrom)) {
                frame = layerToMergeTo
                previouslySelectedLayer = currentFrame.selectedIndex
                // For example, with layers [A, B, C], merging C into B stores 2. After the removal
                // the list is [A, B], and afterApply adds C back at 2.
                insertIndex = currentFrame.layers.indexOf(layerToMergeFrom)
                currentFrame.layers.remove(layerToMergeFrom)
                runBlocking {
                    project.moveLayerTo(currentFrame, layerToMergeTo, true, false)
                }
            }
            val tempBitmap = layerToMergeFrom.getDisplayBitmap()
            if (tempBitmap != null) {
                // The return value is unused. The call comes before workCanvas is read, so the
                // work bitmap exists for the draw.
                layerToMergeTo.getOrCreateWorkBitmap()
                val canvas = layerToMergeTo.workCanvas
                if (canvas != null) {
                    canvas.drawBitmap(tempBitmap, 0F, 0F, null)
                }
            }
        }

    }

    override fun afterApply(project: Project) {
        // The layer must be reinserted before the index lookup on the next lines, or
        // previouslySelectedLayer could point past the list end.
        currentFrame.layers.add(insertIndex, layerToMergeFrom)
        runBlocking {
            project.moveLayerTo(currentFrame, currentFrame.layers[previouslySelectedLayer], true, false)
        }
    }
}
