/*
 * Sends a colour picked in ColorDialog to the colour button and to performerCompanion, then
 * notifies the paint view once the new value is stored.
 */
package com.sylador.pixelmotion.activity.editor

import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.view.colordialog.ColorDialog

class ColorPickListener(private val activity: EditorActivity): ColorDialog.ColorChangeListener {
	override fun onColorChanged(color: Int) {
		activity.vb.btnColor.setColor(color)
		performerCompanion.foregroundColor = color
		activity.vb.vPaintView.onForegroundColorChanged()
	}
}
