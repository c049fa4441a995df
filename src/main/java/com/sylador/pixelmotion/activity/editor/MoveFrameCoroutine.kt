/*
 * Moves the frame at fromIndex to toIndex in the current project; nothing happens when no project
 * is loaded.
 */
package com.sylador.pixelmotion.activity.editor

import kotlinx.coroutines.CoroutineScope

internal class MoveFrameCoroutine(private val activity: EditorActivity, private val fromIndex: Int, private val toIndex: Int)
{
	suspend fun runCoroutine(scope: CoroutineScope)
	{
		activity.getViewModelOf().project.value?.moveFrame(fromIndex, toIndex)
	}
}
