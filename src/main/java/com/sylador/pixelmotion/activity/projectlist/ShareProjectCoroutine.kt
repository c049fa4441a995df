/*
 * Finishes an export: it dismisses the progress dialog on both outcomes, then shares the file
 * through a chooser, or shows a short error toast when there is no file.
 */
package com.sylador.pixelmotion.activity.projectlist

import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.sylador.pixelmotion.R
import java.io.File

internal class ShareProjectCoroutine(dialog: ProgressDialog, file: File?, activity: ProjectListActivity) {
    private val dialog: ProgressDialog
    private val file: File?
    private val activity: ProjectListActivity
    operator fun invoke() {
        dialog.dismiss()
        if (file != null) {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = ProjectListActivity.PROJECT_MIME_TYPE
                // The authority is the package name plus ".provider", so it has to match this
                // app's declared FileProvider authority, and the content URI lets the receiving
                // app read the cached file.
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                    activity.applicationContext.packageName + ".provider", file))
            }
            // Keep this app out of the share targets
            val blacklist =
                arrayOf(ComponentName(activity, ProjectListActivity::class.java))
            val send = Intent.createChooser(sendIntent, activity.getString(R.string.share_project))
            // The exclusion goes on the chooser intent because the chooser is what reads
            // EXTRA_EXCLUDE_COMPONENTS.
            send.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, blacklist)
            activity.startActivity(send)
        } else {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    init {
        this.dialog = dialog
        this.file = file
        this.activity = activity
    }
}
