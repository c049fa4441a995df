/*
 * Small top-level helpers: one passes a view to ActivityTransitions for its transition names, the
 * other shows a short toast from a string resource.
 */
package util

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import app.util.ActivityTransitions

/** Readies the editor's paint view as the shared element of the transition from the project list. */
fun prepareView(view: View) {
    ActivityTransitions.setTransitionNames(view)
}

/** Shows a short toast with the given message. */
fun Activity.showMessage(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
