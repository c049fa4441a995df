package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.CompoundButton
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** Small UI helpers of the settings and dialogs. */
object CheckBoxHelper {
    private const val TAG = "CheckBoxHelper"

    /** Sets [checked] without [listener] hearing it, then leaves [listener] attached. */
    @JvmStatic
    fun setChecked(checkBox: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener?) {
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = checked
        checkBox.setOnCheckedChangeListener(listener)
    }

    @JvmStatic
    fun showToast(fragment: Fragment, text: String) {
        val context = fragment.context ?: return
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(fragment: Fragment, @StringRes resId: Int) {
        val context = fragment.context ?: return
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    /** Opens [url] in whatever app views it. */
    @JvmStatic
    fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No app opens $url", e)
        }
    }

    /** Opens an e-mail app with the message to [to] filled in. */
    @JvmStatic
    fun sendEmail(context: Context, to: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No e-mail app", e)
        }
    }
}
