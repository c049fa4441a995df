/*
 * Signs the user out of Google Drive from the project list, then refreshes the list rows and the
 * options menu so they show that sync is off.
 */
package com.sylador.pixelmotion.activity.projectlist

import android.widget.BaseAdapter
import com.sylador.pixelmotion.PMApp
import app.util.GoogleDriveAuth

internal class DriveSignOutCoroutine(activity: ProjectListActivity) {
    private val activity: ProjectListActivity
    suspend operator fun invoke() {
        // Revokes Drive access and turns cloud sync off.
        GoogleDriveAuth.revokeAccess(
            activity
        )
        PMApp.getInstance().getConfig().setGoogleDriveSyncEnabled(false)
        val binding = bindingOf(activity)
        // This is a safe cast, so if the list has no adapter or its adapter is not a BaseAdapter,
        // the refresh is skipped.
        val adapter = binding.projectList.adapter as? BaseAdapter
        adapter?.notifyDataSetChanged()
        activity.invalidateOptionsMenu()
    }

    init {
        this.activity = activity
    }
}
