package com.sylador.pixelmotion.activity.editor

import android.view.View
import b5.c
import kotlinx.coroutines.CoroutineScope
import app.paint.operation.FillBackgroundOperation

internal class RefreshControlsCoroutine(private val activity: EditorActivity)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		val vm = activity.getViewModelOf()
		val project = vm.project.value
		project ?: return
		try {
			// Runs before the hasSelection reads so they see current state.
			project.updateSelection()
			activity.binding.selectionButton.isEnabled = project.hasSelection()
			// The button stays visible while the mask is on, but is enabled only with a selection.
			activity.binding.selectionButton.visibility = if (!project.hasSelection() && !project.maskState.value) View.GONE else View.VISIBLE
			project.applyCommand(FillBackgroundOperation())
			activity.binding.paintView.invalidate()
		} catch (ex: OutOfMemoryError) {
			c.c().k(ex)
		}
	}
}
