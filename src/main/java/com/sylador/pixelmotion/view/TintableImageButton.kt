/*
 * Adds a checked state to an image button and keeps two things in step with it: the drawable
 * state, so state_checked selectors apply, and a colour filter on the icon. setChecked and
 * setEnabled both recompute the tint. Being disabled takes priority over being checked.
 */
package com.sylador.pixelmotion.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Image button with a checked state. The icon is tinted so the states can be told apart: checked
 * in the accent colour, disabled in grey, otherwise untinted.
 */
class TintableImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.imageButtonStyle
) : AppCompatImageButton(context, attrs, defStyleAttr), Checkable {

    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Setting the same value again is ignored, which skips a needless drawable refresh.
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
        updateTint()
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateTint()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks the superclass for one spare slot, which mergeDrawableStates needs to append
        // state_checked.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, CHECKED_STATE)
        return state
    }

    private fun updateTint() {
        when {
            // SRC_IN repaints every visible pixel of the icon in the tint while keeping its alpha.
            !isEnabled -> setColorFilter(DISABLED_TINT, PorterDuff.Mode.SRC_IN)
            checked -> setColorFilter(CHECKED_TINT, PorterDuff.Mode.SRC_IN)
            else -> clearColorFilter()
        }
    }

    companion object {
        private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
        private val CHECKED_TINT = Color.rgb(0x33, 0xb5, 0xe5)
        private val DISABLED_TINT = Color.rgb(0x77, 0x77, 0x77)
    }
}
