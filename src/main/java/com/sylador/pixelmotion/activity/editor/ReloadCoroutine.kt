/*
 * Passes all its constructor arguments unchanged to the view model's updateProject, then refreshes
 * the undo/redo state, redraws the paint view and tells the frame panel adapter that its data
 * changed.
 */
package com.sylador.pixelmotion.activity.editor

import kotlinx.coroutines.CoroutineScope

internal class ReloadCoroutine(private val activity: EditorActivity,
							   private val fromIndex: Int,
							   private val toIndex: Int,
							   private val selectTo: Boolean,
							   private val forceApply: Boolean,
							   private val currentIndex: Int,
							   private val currentFrameIndex: Int
)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		activity.getViewModelOf().updateProject(fromIndex, toIndex, selectTo, forceApply, currentIndex, currentFrameIndex)
		activity.updateUndoRedoState()
		activity.vb.vPaintView.invalidate()
		// With no adapter set, the panel is not notified.
		activity.vb.framePanel.adapter?.notifyDataSetChanged()
	}
}
