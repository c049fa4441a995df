package com.sylador.pixelmotion.activity.editor

import kotlinx.coroutines.CoroutineScope
import app.frame.Frame

internal class SetFrameCoroutine(private val activity: EditorActivity, private val frame: Frame)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		// Passes true, unlike FirstFrameCoroutine, which passes false.
		activity.getViewModelOf().selectFrame(frame, true)
	}
}
