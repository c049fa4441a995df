/*
 * When the hint animation ends, hides the hint overlay and removes its click listener, then shows
 * a zoom tooltip above the first child of the paint instruments panel.
 */
package com.sylador.pixelmotion.activity.editor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.sylador.pixelmotion.R
import tooltip.TooltipOverlay

class HintAnimatorListener(private val activity: EditorActivity): AnimatorListenerAdapter() {

	@SuppressLint("InflateParams")
	override fun onAnimationEnd(animation: Animator) {
		activity.vb.hintOverlay.visibility = View.GONE
		activity.vb.hintOverlay.setOnClickListener(null)

		// Inflated without a parent, which is why the lint warning is suppressed; the cast
		// requires the layout's root view to be a TextView.
		val v = LayoutInflater.from(activity).inflate(R.layout.tooltip_standard, null) as TextView
		v.setText(activity.getString(R.string.hint_zoom))
		val overlay = TooltipOverlay(activity)
		// The tooltip anchors to child 0, so the panel must already have at least one child when
		// the animation ends.
		val anchor = EditorActivity.getPaintInstrumentsPanelOf(activity).getChildAt(0)
		overlay.showFor(anchor, v, Gravity.TOP)
	}
}
