/*
 * Handles the OK button of a dialog by parsing the entered text as the default frame delay, which
 * must be 1 to 1000 inclusive.
 */
package com.sylador.pixelmotion.activity.editor

import android.content.DialogInterface
import android.widget.EditText
import com.sylador.pixelmotion.R
import util.showMessage

class DefaultFrameDelayListener(private val text: EditText, private val activity: EditorActivity
): DialogInterface.OnClickListener {

	override fun onClick(di: DialogInterface, i: Int) {
		try {
			val value = this.text.text.toString().toInt()
			// An out-of-range value such as 0 or 1001 lands in the same catch as unparsable text
			// like "" or "abc", which only shows an error message.
			if (value < 1 || value > 1000) throw Exception("Wrong value")
			val vm = activity.getViewModelOf()
			vm.setDefaultFrameDelay(value)
		} catch (ex: Exception) {
			activity.showMessage(R.string.error_wrong_int_value)
		}
	}

}
