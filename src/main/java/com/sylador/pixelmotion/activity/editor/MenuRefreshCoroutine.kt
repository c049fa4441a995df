package com.sylador.pixelmotion.activity.editor

import android.view.MenuItem
import com.sylador.pixelmotion.R
import kotlinx.coroutines.CoroutineScope

internal class MenuRefreshCoroutine(
		private val item: MenuItem,
		private val activity: EditorActivity,
		private val position: Int
) {
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		when (item.itemId) {
			// Both actions insert at position and differ only in the flag passed.
			R.id.action_duplicate -> {
				activity.getViewModelOf().insertFrame(position, false)
			}
			R.id.action_move -> {
				activity.getViewModelOf().insertFrame(position, true)
			}
		}
		// Runs for every item id, including ones matched by neither branch.
		activity.binding.framesList.adapter?.notifyDataSetChanged()
	}
}
