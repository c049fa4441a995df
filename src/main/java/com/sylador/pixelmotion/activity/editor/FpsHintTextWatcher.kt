/*
 * Keeps a label showing the frames per second implied by the delay in milliseconds typed into an
 * EditText, recomputed after each edit.
 */
package com.sylador.pixelmotion.activity.editor

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.sylador.pixelmotion.R

class FpsHintTextWatcher(private val text: EditText, private val view: TextView, private val activity: EditorActivity
): TextWatcher {

	override fun afterTextChanged(editable: Editable?) {
		try {
			// Integer division of 1000 by the delay: 30 gives 33, and 1500 gives 0.
			view.text = activity.getString(R.string.prompt_fps, 1000 / text.text.toString().toInt())
		} catch (ignored: Exception) {
			// non-numeric or zero input leaves the label unchanged
		}
	}

	/**
	 * Only the after-change callback does any work.
	 */
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

}
