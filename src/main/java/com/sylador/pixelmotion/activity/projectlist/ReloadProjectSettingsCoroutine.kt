/*
 * Reloads the settings of every loaded project in the entry list, then refreshes the activity's
 * list when at least one reload succeeded. Each document yields one result. True means
 * loadSettings returned normally. False covers unloaded projects, non-project documents and failed
 * reloads. A failure is recorded to Crashlytics and shown as a short toast, and the loop goes on
 * with the next document.
 */
package com.sylador.pixelmotion.activity.projectlist

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylador.pixelmotion.R
import app.entries.EntryList
import app.frame.Document
import app.frame.Project

internal class ReloadProjectSettingsCoroutine(documents: EntryList, activity: ProjectListActivity) {
    private val documents: EntryList
    private val activity: ProjectListActivity
    suspend operator fun invoke() {
        // Holds one entry per document, in list order.
        val results: MutableList<Boolean> = ArrayList()
        for (doc: Document in documents) {
            results.add(
                if (doc is Project) {
                    // Projects that are not loaded, and non-project documents, count as unchanged.
                    if (doc.isLoaded) {
                        // An exception from one project only turns its own result false; later
                        // documents are still reloaded.
                        try {
                            doc.loadSettings()
                            true
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            // Uses the exception's own message when it has one, else the generic
                            // error string.
                            val text: String = (e.message
                                ?: activity.getString(R.string.error))
                            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
            )
        }
        // Refresh the list only if at least one project changed
        if (results.any { r -> r }) {
            // Rebinds every row, since the list does not track which projects changed.
            adapterOf(activity).notifyDataSetChanged()
        }
    }

    init {
        this.documents = documents
        this.activity = activity
    }
}
