/*
 * Used by the layer actions after they insert, remove or move layers, so the selection follows the
 * same layer object.
 */
package layeractions

import app.frame.Frame
import app.frame.FrameLayer

/** Points the frame's selection at [selected] again after its list changed (or clamps it). */
internal fun keepSelection(frame: Frame, selected: FrameLayer?) {
    val index = if (selected != null) frame.layers.indexOf(selected) else -1
    // If the selected layer is gone, the old index is clamped: index 3 in a frame now holding 3
    // layers becomes 2.
    frame.selectedIndex = if (index >= 0) index else frame.selectedIndex.coerceIn(0, frame.layers.size - 1)
}
