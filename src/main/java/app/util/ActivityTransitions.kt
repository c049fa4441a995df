package app.util

import android.view.View

/** Names of the views shared between screens in activity transitions. */
object ActivityTransitions {
    const val PAINT_VIEW = "paint_view"

    fun setTransitionNames(view: View) {
        view.transitionName = PAINT_VIEW
    }
}
