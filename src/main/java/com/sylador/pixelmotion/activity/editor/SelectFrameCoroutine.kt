/*
 * Asks the view model to select a Frame the caller already holds; that single call is all the work
 * done.
 */
package com.sylador.pixelmotion.activity.editor

import kotlinx.coroutines.CoroutineScope
import app.frame.Frame

internal class SelectFrameCoroutine(private val activity: EditorActivity, private val frame: Frame)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		// Passes true, unlike SelectFirstFrameCoroutine, which passes false.
		activity.getViewModelOf().selectFrame(frame, true)
	}
}
