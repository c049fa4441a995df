/*
 * Applies a Drive file's changes to a local project when invoked. It passes the sync source,
 * project and file captured at construction to the activity's storage.
 */
package com.sylador.pixelmotion.activity.projectlist

import com.google.api.services.drive.model.File
import com.sylador.pixelmotion.singleton.ProjectStorage
import app.frame.Project

/**
 * File here is the Google Drive API model type, not java.io.File.
 */
internal class ResolveSyncConflictCoroutine(activity: ProjectListActivity, syncSource: ProjectStorage.SyncSource, project: Project, file: File) {
    private val activity: ProjectListActivity
    private val syncSource: ProjectStorage.SyncSource
    private val project: Project
    private val file: File
    suspend operator fun invoke() {
        // Hands the Drive file and its sync source to storage so the cloud changes are applied to
        // this project.
        storageOf(activity).applyCloudModifications(syncSource, project, file)
    }

    init {
        this.activity = activity
        this.syncSource = syncSource
        this.project = project
        this.file = file
    }
}
