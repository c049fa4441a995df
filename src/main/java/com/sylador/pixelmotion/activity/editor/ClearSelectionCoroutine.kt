/*
 * Applies a ClearEffect command to the current project, if one is loaded, and redraws the paint
 * view; an out-of-memory error is posted on the default EventBus rather than thrown to the caller.
 */
package com.sylador.pixelmotion.activity.editor

import org.greenrobot.eventbus.EventBus
import app.paint.effect.ClearEffect
import kotlinx.coroutines.CoroutineScope

internal class ClearSelectionCoroutine(private val activity: EditorActivity)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		try {
			val vm = activity.getViewModelOf()
			val project = vm.project.value
			project?.applyCommand(ClearEffect())
			activity.vb.vPaintView.invalidate()
		} catch (ex: OutOfMemoryError) {
			// hand the out-of-memory error to the shared handler
			EventBus.getDefault().post(ex)
		}
	}
}
