/*
 * Saves a project to a cache file, then hands the result to ShareProjectCoroutine on the main
 * dispatcher, which dismisses the progress dialog and either opens a share chooser or shows an
 * error.
 */
package com.sylador.pixelmotion.activity.projectlist

import android.app.ProgressDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.frame.Project
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportAndShareCoroutine(project: Project, activity: ProjectListActivity, progressDialog: ProgressDialog) {
    private val project: Project
    private val activity: ProjectListActivity
    private val progressDialog: ProgressDialog
    suspend operator fun invoke() {
        var file: File? = null
        try {
            file = project.saveToCache(activity)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        withContext(Dispatchers.Main) { ShareProjectCoroutine(progressDialog, file, activity).invoke() }
    }

    init {
        this.project = project
        this.activity = activity
        this.progressDialog = progressDialog
    }
}
