/*
 * Runs Google Drive synchronisation of projects as a foreground JobScheduler job. The companion's
 * enqueue functions put "sync" or "removal" work items on one job with id 100. onStartJob gets a
 * Drive client and launches a coroutine that dequeues and handles items one at a time until none
 * remain. A sync item with a project guid syncs that project alone; one without a guid lists every
 * remote file in the app data space and reconciles the local folder tree recursively. A removal
 * item trashes the remote files at a directory path and below it; listing and service failures go
 * to the shared lastError, while per-project failures are stored in each project's syncState.
 */
package com.sylador.pixelmotion.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.util.Log
import app.frame.Document
import app.frame.Folder
import app.frame.Project
import app.frame.SyncingError
import app.frame.SyncingQueued
import app.frame.SyncingState
import app.util.FileUtils
import app.util.GoogleDriveAuth
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.singleton.ProjectStorage
import app.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reporting.ErrorReporter

@SuppressLint("SpecifyJobSchedulerIdRange")
class SyncDriveService : JobService() {
    /**
     * Wrapper for a throwable kept in the companion's lastError.
     */
    class SyncError(val error: Throwable)

    /**
     * Assigned in onStartJob before processWorkItems is launched; when no Drive service is
     * available the job returns false and no item is handled, so this is not read before
     * assignment.
     */
    private lateinit var drive: Drive
    private var jobParams: JobParameters? = null
    /**
     * Taken from ServiceLocator with this service as owner; onDestroy releases it.
     */
    private val projectStorage: ProjectStorage = ServiceLocator.get(ProjectStorage::class, this)
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope; work starts on the main
     * thread and every Drive call switches to Dispatchers.IO. onDestroy cancels the scope, which
     * stops processing at its next suspension point.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Suppress("deprecation")
    override fun onCreate() {
        Log.d(TAG, "onCreate")
        super.onCreate()
        val text = getString(R.string.syncing)
        // The notification is shown as soon as the service is created; later calls reuse id 1 and
        // only replace the text.
        showForegroundNotification(text)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        ServiceLocator.release(this)
        scope.cancel()
        // true removes the notification along with leaving the foreground state.
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartJob(jobParams: JobParameters): Boolean {
        Log.d(TAG, "onStartJob")
        this.jobParams = jobParams
        val svc = GoogleDriveAuth.getDriveService(this)
        if (svc == null) {
            lastError = SyncError(Exception("Google drive service can not be initialized"))
            // false tells JobScheduler this job has no ongoing work.
            return false
        }
        drive = svc
        scope.launch {
            processWorkItems(jobParams)
        }
        // true keeps the job alive while the coroutine drains the queue; JobScheduler ends the job
        // once dequeueWork returns null and every dequeued item has been completed.
        return true
    }

    private suspend fun processWorkItems(params: JobParameters) {
        var work = params.dequeueWork()
        while (work != null) {
            if (work.intent?.action!! == "sync") {
                val guid = work.intent?.getStringExtra("project")
                val dirPath = work.intent?.getStringExtra("dir_path")
                if (guid != null) {
                    // Repeats the lookup until the project found lives in dirPath. For example, if
                    // the guid first resolves to /a/x while dirPath is /b, /a/x is unlinked and
                    // deleted, and the next lookup finds /b/x and syncs it. The loop also ends
                    // when no project is found.
                    while (true) {
                        val prj = projectStorage.findProjectByGuid(guid)
                        if (prj != null) {
                            if (prj.directory.parent == dirPath) {
                                syncProject(prj)
                                break
                            } else {
                                // A copy outside the tree can not be unlinked, so it would be found again.
                                val parent = projectStorage.findParentOf(prj) ?: break
                                parent.entries.remove(prj)
                                FileUtils.deleteRecursively(prj.directory)
                            }
                        } else {
                            break
                        }
                    }
                } else {
                    // A sync item without a project guid, as enqueueSync creates, triggers the
                    // full reconciliation.
                    syncAll()
                }
            } else if (work.intent?.action == "removal") {
                //remove dir with path == removal.dir_path
                val dirPath = work.intent?.getStringExtra("dir_path")
                if (dirPath != null) {
                    syncDirRemoval(dirPath)
                }
            }
            try {
                // Each item is completed after it is handled, whatever its result; on a
                // SecurityException the loop stops and remaining items are not dequeued here.
                params.completeWork(work)
            } catch (e: SecurityException) {
                Log.e(TAG, "SecurityException while completing work: ${e.message}")
                break
            }
            work = params.dequeueWork()
        }
    }

    private fun showForegroundNotification(text: String) {
        // Notification.Builder with a channel id needs API 26 or later, and the
        // "project_persistance" channel must already exist for the notification to show.
        val notification = Notification.Builder(this, "project_persistance")
            .setContentTitle(getString(R.string.pixelmotion))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_cloud_gd_noti)
            .setProgress(0, 0, true)
            .setOngoing(true)
        startForeground(1, notification.build())
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Log.d(TAG, "onStopJob")
        // The coroutine is not cancelled here; onDestroy cancels the scope.
        return false//do not reschedule
    }

    private suspend fun syncAll() {
        Log.d(TAG, "syncAll")
        val remoteFiles: MutableList<File>
        try {
            // A null path lists every non-trashed file in appDataFolder across all pages.
            remoteFiles = listFilesByPath(null)
        } catch (e: Exception) {
            lastError = SyncError(e)
            return
        }
        for (file in remoteFiles) {
            val relativePath = file.appProperties?.get("path")
            if (relativePath != null) {
                // Registers a local folder for every remote path first, so folders that only exist
                // remotely are in the tree before the recursive walk reaches them.
                projectStorage.addFolderEntry(relativePath)
            }
        }
        val projectsDir = projectStorage.projectsDir
        syncFolderChildren(projectsDir, remoteFiles)
    }


    /**
     * Reconciles one folder in three passes: delete local uploaded projects missing remotely, sync
     * the rest, then download remote projects not present locally. It then recurses into child
     * folders with the full remote list, which each level filters again by its own relative path.
     */
    private suspend fun syncFolderChildren(folder: Folder, allRemoteFiles: List<File>) {
        val path = projectStorage.getFolderRelativePath(folder)
        val remoteFiles = allRemoteFiles.filter {
            it.appProperties?.get("path") == path
        }
        val currentChilds = folder.entries
        Log.d(TAG, "syncAllChilds path: ${path}; currentChilds: ${currentChilds.size}; remoteFiles: ${remoteFiles.size}")
        //find and delete all current projects, that are not mentioned in remoteFiles
        val nonExistingProjects = mutableListOf<Document>()
        for (currDoc in currentChilds) {
            // Only projects with a gdriveFileId count, so a local project that was never uploaded
            // is kept.
            if (currDoc is Project && currDoc.gdriveFileId != null) {
                //if currDoc is not mentioned in remoteFiles (compare by guid and path property)
                //then delete it
                val exists = remoteFiles.any {
                    it.name == currDoc.guid && !it.trashed && path == it.appProperties["path"]
                }
                if (!exists) {
                    nonExistingProjects.add(currDoc)
                }
            }
        }
        if (nonExistingProjects.isNotEmpty()) {
            Log.d(TAG, "syncAllChilds deleting projects: ${nonExistingProjects.size}")
            nonExistingProjects.forEach {
                FileUtils.deleteRecursively(it.file)
            }
            // Removed after the loop so the list is not modified while it is iterated.
            currentChilds.removeAll(nonExistingProjects)
        }

        //sync current projects with remote files
        val forRemoval = mutableListOf<Project>()
        for (currDoc in currentChilds) {
            if (currDoc !is Project) continue
            if (currDoc.isLoaded) {
                try {
                    // A loaded project rereads its settings first; a failure marks the project
                    // with SyncingError and skips it for this pass.
                    currDoc.loadSettings()
                } catch (e: Exception) {
                    currDoc.syncState.set(SyncingError(e))
                    continue
                }
            }
            // Projects being edited, or whose state is already a SyncingState, are left alone.
            if (currDoc.editingState.get() || currDoc.syncState.get() is SyncingState) continue

            // Matched by guid only; when nothing matches, syncWithGDrive receives null.
            val remoteFile = remoteFiles.find {
                it.name == currDoc.guid
            }
            showForegroundNotification(getString(R.string.syncing_project, currDoc.projectName))
            try {
                currDoc.syncWithGDrive(drive, path, remoteFile)
            } catch (e: Exception) {
                currDoc.syncState.set(SyncingError(e))
                continue
            }
            if (currDoc.isMarkedForDeletion) {
                // Projects the sync marked for deletion are collected and unlinked after the loop.
                forRemoval.add(currDoc)
            }
        }
        if (forRemoval.isNotEmpty()) {
            currentChilds.removeAll(forRemoval)
        }

        //find and download all remote projects, that are not mentioned in currentChilds
        for (remFile in remoteFiles) {
            val exists = currentChilds.any {
                it is Project && it.guid == remFile.name
            }
            if (exists) continue
            Log.d(TAG, "syncAllChilds downloading project: ${remFile.name}")
            // A new project is placed in folder/<guid>, named from the "name" property or by its
            // guid when that property is missing.
            val prjDir = folder.file.resolve(remFile.name)
            val prj = Project(prjDir)
            prj.gdriveFileId = remFile.id
            prj.guid = remFile.name
            prj.name = remFile.appProperties?.get("name") ?: remFile.name

            showForegroundNotification(getString(R.string.syncing_project, prj.projectName))
            try {
                prj.syncWithGDrive(drive, path, remFile)
            } catch (e: Exception) {
                // A failed download still adds the project, carrying the error in its syncState.
                prj.syncState.set(SyncingError(e))
            }
            // The add and sort are bracketed by beginUpdate and endUpdate.
            currentChilds.beginUpdate()
            currentChilds.add(prj)
            currentChilds.sort()
            currentChilds.endUpdate()
        }

        val childFolders = currentChilds.filterIsInstance<Folder>()
        Log.d(TAG, "syncAllChilds childFolders: ${childFolders.size}")
        // Recursion depth follows the local folder tree, including folders added by addFolderEntry
        // in syncAll.
        for (childFolder in childFolders) {
            syncFolderChildren(childFolder, allRemoteFiles)
        }
    }

    private suspend fun syncDirRemoval(dirPath: String) {
        Log.d(TAG, "syncDirRemoval path: $dirPath")
        val remoteFiles: List<File>
        try {
            // With contains set, dirPath and every path below it match, so files in nested
            // folders are trashed too.
            remoteFiles = listFilesByPath(dirPath, true)
        } catch (e: Exception) {
            lastError = SyncError(e)
            return
        }
        try {
            withContext(Dispatchers.IO) {
                // The first failing update stops the loop; files already trashed stay trashed.
                for (file in remoteFiles) {
                    //mark remote file for deletion
                    val changes = File()
                    changes.trashed = true
                    drive.files().update(file.id, changes).execute()
                }
            }
        } catch (e: Exception) {
            lastError = SyncError(e)
        }
    }

    private suspend fun syncProject(prj: Project) {
        Log.d(TAG, "syncProject ${prj.guid}; name: ${prj.projectName}")
        // Skips when the project is being edited or its state is already a SyncingState.
        if (prj.editingState.get() || prj.syncState.get() is SyncingState) {
            return
        }

        showForegroundNotification(getString(R.string.syncing_project, prj.projectName))

        // A project with no parent folder in storage is skipped silently.
        val folder = projectStorage.findParentOf(prj) ?: return
        val relativePath = projectStorage.getFolderRelativePath(folder)

        try {
            if (prj.isLoaded) {
                prj.loadSettings()
            }
            // Looks up by stored Drive id first; when there is no id, or that lookup returns null,
            // it falls back to a name query by guid.
            var remoteFile = prj.gdriveFileId?.let { getRemoteFile(it) }
            if (remoteFile == null) {
                remoteFile = queryFilesByName(prj.guid)
            }
            prj.syncWithGDrive(drive, relativePath, remoteFile)
            if (prj.isMarkedForDeletion) {
                // Only the local entry is removed here; directory handling is left to
                // syncWithGDrive.
                folder.entries.remove(prj)
            }
        } catch (e: Exception) {
            prj.syncState.set(SyncingError(e))
            return
        }
    }

    private suspend fun queryFilesByName(name: String): File? {
        // The query has no trashed filter, so a trashed file can be returned, and only the first
        // match is used. Backslashes are escaped before quotes so the added backslashes are not
        // doubled; for example a'b becomes a\'b.
        return withContext(Dispatchers.IO) {
            //query projects, that has exact guid
            drive.files().list()
                .setQ("name='${name.replace("\\", "\\\\").replace("'", "\\'")}'")
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name, appProperties, trashed, modifiedTime, thumbnailLink)")
                .execute().files.firstOrNull()
        }
    }

    private suspend fun getRemoteFile(fileId: String): File? {
        return withContext(Dispatchers.IO) {
            //fetch the file by its drive id
            drive.files().get(fileId)
                .setFields("id,name,appProperties,trashed,modifiedTime,thumbnailLink")
                .execute()
        }
    }

    /**
     * Pages through results via nextPageToken until it is null and returns everything collected.
     * With a path and contains false, the server filters on an exact "path" property; with a null
     * path all non-trashed files are returned.
     */
    private suspend fun listFilesByPath(filePath: String?, contains: Boolean = false): MutableList<File> {
        return withContext(Dispatchers.IO) {
            val result = mutableListOf<File>()
            var pageToken: String? = null
            do {
                val request = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, appProperties, trashed, modifiedTime, thumbnailLink)")
                    .setPageToken(pageToken)

                if (filePath !=null && !contains) {
                    request.q = "trashed=false and appProperties has { key='path' and value='${filePath.replace("\\", "\\\\").replace("'", "\\'")}' }"
                } else {
                    request.q = "trashed=false"
                }
                val fileList = request.execute()
                // In contains mode, the filter (the path itself or one below it) runs client-side
                // on each page of all non-trashed files.
                if (contains) {
                    for (f in fileList.files) {
                        val path = f.appProperties?.get("path")
                        // For filePath "art", files with path "art" or "art/sketches" match, but
                        // "artwork" does not because of the "/" suffix.
                        if (path != null && (path == filePath || path.startsWith(filePath + "/"))) {
                            result.add(f)
                        }
                    }
                } else {
                    result.addAll(fileList.files)
                }
                pageToken = fileList.nextPageToken
            } while (pageToken != null)
            result
        }
    }

    companion object {
        private val TAG = SyncDriveService::class.java.simpleName
        /**
         * One JobInfo with id 100 serves every item. On API 31 and later the job is expedited;
         * below that it has a 1 ms minimum latency and a 180000 ms override deadline. Any network
         * type is enough on both.
         */
        private val jobInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            JobInfo.Builder(
                100,
                ComponentName(PMApp.getInstance(), SyncDriveService::class.java)
            )
                .setRequiresCharging(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExpedited(true)
                .build()
        } else {
            JobInfo.Builder(
                100,
                ComponentName(PMApp.getInstance(), SyncDriveService::class.java)
            )
                .setRequiresCharging(false)
                .setMinimumLatency(1)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(3 * 60000)
                .build()
        }

        private fun enqueue(item: JobWorkItem) {
            val ctx = PMApp.getInstance()
            // Items are dropped silently when sync is disabled or no Drive service can be
            // obtained.
            if (!PMApp.getInstance().config.isGoogleDriveSyncEnabled) return
            val svc = GoogleDriveAuth.getDriveService(ctx)
            if (svc == null) return
            val scheduler = ctx.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            // Enqueuing with the same job id adds the item to that job's queue when the job is
            // already scheduled or running.
            scheduler.enqueue(jobInfo, item)
        }

        fun enqueueSync() {
            val workItem = JobWorkItem(Intent().apply {
                action = "sync"
            })
            enqueue(workItem)
        }

        fun enqueueProjectSync(prj: Project) {
            // Checked before the state is touched, so disabled sync or no Drive service leaves the
            // project's state unchanged.
            if (!PMApp.getInstance().config.isGoogleDriveSyncEnabled || GoogleDriveAuth.getDriveService(PMApp.getInstance()) == null) return
            // The queued state is set before the item is enqueued.
            prj.syncState.set(SyncingQueued)
            val extras = Intent().apply {
                action = "sync"
                putExtra("project", prj.guid)
                // processWorkItems compares this parent directory to pick the matching copy when
                // several projects share the guid.
                putExtra("dir_path", prj.directory.parent)
            }
            enqueue(JobWorkItem(extras))
        }

        /**
         * dirPath is matched against the remote "path" property, so it must have the same relative
         * form as the stored path values.
         */
        fun enqueueDirRemoval(dirPath: String) {
            val extras = Intent().apply {
                action = "removal"
                putExtra("dir_path", dirPath)
            }
            enqueue(JobWorkItem(extras))
        }

        /**
         * Holds the most recent listing or service failure. Each new failure overwrites it and is
         * reported.
         */
        private var lastError: SyncError? = null
            set(value) {
                field = value
                // Assigning null clears the value without logging or reporting.
                value?.let {
                    Log.e(TAG, "Drive sync failed", it.error)
                    ErrorReporter.getInstance().report(it.error)
                }
            }
    }
}
