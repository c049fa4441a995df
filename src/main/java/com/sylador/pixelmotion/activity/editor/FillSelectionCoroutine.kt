/*
 * Refreshes the project's selection, syncs the selection-action button with it, then applies
 * FillBackgroundOperation and redraws; with no project loaded it returns before doing anything.
 */
package com.sylador.pixelmotion.activity.editor

import android.view.View
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.CoroutineScope
import app.paint.operation.FillBackgroundOperation

internal class FillSelectionCoroutine(private val activity: EditorActivity)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		val vm = activity.getViewModelOf()
		val project = vm.project.value
		project ?: return
		try {
			project.updateSelection()
			// The button is enabled only with a selection but stays visible while maskState is
			// true, so mask on with no selection gives a visible, disabled button.
			activity.vb.btnSelectionAction.isEnabled = project.hasSelection.value == true
			activity.vb.btnSelectionAction.visibility = if (project.hasSelection.value != true && project.maskState.value != true) View.GONE else View.VISIBLE
			project.applyCommand(FillBackgroundOperation())
			activity.vb.vPaintView.invalidate()
		} catch (ex: OutOfMemoryError) {
			// An out-of-memory error from the update or the fill goes to the EventBus.
			EventBus.getDefault().post(ex)
		}
	}
}
