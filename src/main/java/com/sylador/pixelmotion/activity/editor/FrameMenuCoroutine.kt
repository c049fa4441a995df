/*
 * Carries out the frame context-menu action chosen in item for frame: copy it to the view model's
 * clipboard, insert a frame after it, edit its delay, or delete it. Editing the delay opens an
 * AlertDialog with a number field, and its OK button checks and stores the value. The other
 * actions call the view model directly.
 */
package com.sylador.pixelmotion.activity.editor

import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.sylador.pixelmotion.R
import kotlinx.coroutines.CoroutineScope
import app.frame.Frame
import util.showMessage

internal class FrameMenuCoroutine(
		private val item: MenuItem,
		private val activity: EditorActivity,
		private val frame: Frame
) {
	suspend fun runCoroutine(scope: CoroutineScope) {
		when (item.itemId) {
			R.id.action_copy_frame_to_clipboard -> {
				activity.getViewModelOf().copyFrame(frame)
				// Paste is offered as soon as the clipboard holds the frame.
				activity.vb.btnPaste.isEnabled = true
				activity.vb.btnPaste.visibility = View.VISIBLE
			}
			R.id.action_insert_frame -> {
				val vm = activity.getViewModelOf()
				// Adding one places the new frame right after frame, so index 2 inserts at 3; if
				// frame is not in the list, indexOf gives -1 and insertion is at 0.
				val toIndex = vm.project.value!!.frames.indexOf(frame) + 1
				vm.insertFrame(toIndex, true)
			}
			R.id.action_frame_set_value -> {
				val et = EditText(activity)
				// The numeric keyboard limits what can be typed, but the text is still parsed and
				// range-checked when OK is pressed.
				et.inputType = InputType.TYPE_CLASS_NUMBER
				// A delay of 0 falls back to the project's default frame delay as the prefilled text.
				et.setText(if (frame.delay != 0) frame.delay.toString()
				else activity.getViewModelOf().project.value!!.frameDelay.toString())
				AlertDialog.Builder(activity)
						.setTitle(R.string.title_frame_delay_value)
						.setView(et)
						.setPositiveButton(android.R.string.ok)
						{
							di, i ->
							try {
								val value = et.text.toString().toInt()
								// Uses the same 1 to 1000 range as the default delay; on bad input
								// setFrameDelay is never called, so the frame keeps its delay.
								if (value < 1 || value > 1000) throw Exception("Wrong value")
								activity.getViewModelOf().setFrameDelay(frame, value)
							} catch (ex: Exception) {
								activity.showMessage(R.string.error_wrong_int_value)
							}
						}
						.show()
			}
			R.id.action_delete_frame -> {
				activity.getViewModelOf().deleteFrame(frame)
			}
		}
	}
}
