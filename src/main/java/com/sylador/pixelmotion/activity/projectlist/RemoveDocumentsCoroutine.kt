/*
 * Removes a fixed list of documents through the activity's storage when invoked. The constructor
 * only captures the arguments, so nothing is removed until invoke runs inside a coroutine.
 */
package com.sylador.pixelmotion.activity.projectlist

import app.frame.Document

internal class RemoveDocumentsCoroutine(activity: ProjectListActivity, list: List<Document>) {
    private val activity: ProjectListActivity
    private val list: List<Document>
    suspend operator fun invoke() {
        // Removes the given documents from storage.
        storageOf(activity).removeProjects(list)
    }

    init {
        this.activity = activity
        this.list = list
    }
}
