/*
 * Selects the project's first frame through the view model, passing false; the project must hold
 * at least one frame, since frames[0] is read.
 */
package com.sylador.pixelmotion.activity.editor

import kotlinx.coroutines.CoroutineScope
import app.frame.Project

internal class SelectFirstFrameCoroutine(private val activity: EditorActivity, private val project: Project)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		activity.getViewModelOf().selectFrame(project.frames[0], false)
	}
}
