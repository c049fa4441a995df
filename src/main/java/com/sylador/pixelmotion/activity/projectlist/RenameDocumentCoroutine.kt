/*
 * Renames one document through the activity's storage. When storage reports the rename as refused,
 * it shows the generic error toast. In both cases it then ends the activity's current action mode.
 */
package com.sylador.pixelmotion.activity.projectlist

import android.view.ActionMode
import android.widget.Toast
import com.sylador.pixelmotion.R
import app.frame.Document

internal class RenameDocumentCoroutine(activity: ProjectListActivity, document: Document, name: String) {
    private val activity: ProjectListActivity
    private val document: Document
    private val name: String
    suspend operator fun invoke() {
        val valid: Boolean = storageOf(activity).renameItem(document, name)
        // A false result from renameItem means the rename was refused.
        if (!valid) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
        }
        // The action mode is finished whether or not the rename succeeded.
        val actionMode: ActionMode? = actionModeOf(activity)
        // The safe call does nothing when no action mode is open.
        actionMode?.finish()
    }

    init {
        this.activity = activity
        this.document = document
        this.name = name
    }
}
