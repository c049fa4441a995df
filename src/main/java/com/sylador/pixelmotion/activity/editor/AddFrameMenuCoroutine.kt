package com.sylador.pixelmotion.activity.editor

import android.view.MenuItem
import com.sylador.pixelmotion.R
import kotlinx.coroutines.CoroutineScope

internal class AddFrameMenuCoroutine(
		private val item: MenuItem,
		private val activity: EditorActivity,
		private val position: Int
) {
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		when (item.itemId) {
			// Both actions insert at position: "duplicate" a copy of the frame before it, the other a
			// new empty frame.
			R.id.action_duplicate -> {
				activity.getViewModelOf().insertFrame(position, true)
			}
			R.id.action_move -> {
				activity.getViewModelOf().insertFrame(position, false)
			}
		}
		// Runs for every item id, including ones matched by neither branch.
		activity.vb.framePanel.adapter?.notifyDataSetChanged()
	}
}
