/*
 * Checks Drive sync end to end against a local DriveReplacementServer, whose root URL reaches
 * GoogleDriveAuth through a system property. A test signs in through the project list's Drive menu
 * item, makes or edits projects through ScreensTestSupport and storage, then runs the queued work
 * with DriveJobHost.runJobs. Results are read back with the Drive client from the appDataFolder
 * space, where each project is a zip named by its guid, with name, path and modifications counter
 * in its appProperties. Helpers act as another device by rewriting a file's zip or raising its
 * counter, which drives downloads and conflicts. setUp must start the server and clear the job
 * queue before any project is made.
 */
package com.sylador.pixelmotion.screens

import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.job.JobParameters
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.frame.Document
import app.frame.Project
import app.frame.SyncIdle
import app.frame.SyncingQueued
import app.util.GoogleDriveAuth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File as DriveFile
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.activity.projectlist.ProjectListActivity
import com.sylador.pixelmotion.screens.ScreensTestSupport.COLORS
import com.sylador.pixelmotion.service.SyncDriveService
import drivereplacement.DriveReplacementServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Drive sync through SyncDriveService against the Drive replacement server, with the
 * list's sign-in/out, trash and revisions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: DriveReplacementServer
    /**
     * The getter asks ScreensTestSupport on every use rather than holding one instance.
     */
    private val storage get() = ScreensTestSupport.storage()

    @Before
    fun setUp() {
        server = DriveReplacementServer(0)
        server.start()
        // The property sends every Drive call to the local server. tearDown clears it so later
        // tests do not reach a stopped server.
        System.setProperty(GoogleDriveAuth.DRIVE_URL_PROPERTY, server.rootUrl)
        DriveJobHost.clear()
        // Project entries are refreshed on the main thread before each test.
        ScreensTestSupport.onMain { storage.projectsDir.fillEntries(true) }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(GoogleDriveAuth.DRIVE_URL_PROPERTY)
    }

    private fun openList(): ProjectListActivity {
        val list = Robolectric.buildActivity(ProjectListActivity::class.java).setup().get()
        // The predicate never holds, so this is a plain 2-second pause for the list's start-up
        // work.
        ScreensTestSupport.waitUntil(2_000) { false }
        return list
    }

    /** Signs in through the list's Drive item (stand-in account), which turns sync on. */
    private fun signIn(list: ProjectListActivity = openList()): ProjectListActivity {
        // The same menu item signs in here and signs out in signingOutTurnsSyncOff.
        shadowOf(list).clickMenuItem(R.id.list_menu_drive)
        assertTrue(PMApp.getInstance().config.isGoogleDriveSyncEnabled)
        return list
    }

    /**
     * Throws when no Drive service exists, so it is only called after signing in.
     */
    private fun drive(): Drive = GoogleDriveAuth.getDriveService(app)!!

    /**
     * Only the fields the tests read are requested, and only the appDataFolder space is listed.
     */
    private fun remoteFiles(q: String): List<DriveFile> =
        drive().files().list().setSpaces("appDataFolder").setQ(q)
            .setFields("files(id, name, appProperties, trashed, modifiedTime)").execute().files

    /** A project made in the list's folder and synced: its Drive file. */
    private fun uploadedProject(name: String, frames: Int = 3): Pair<Project, DriveFile> {
        val project = ScreensTestSupport.threeFrameProject(name = name, frames = frames)
        SyncDriveService.enqueueProjectSync(project)
        DriveJobHost.runJobs()
        // single() also asserts that the sync made exactly one Drive file for the guid.
        val file = remoteFiles("name='${project.guid}'").single()
        return project to file
    }

    private fun folder(path: String) = storage.findFolderByPath(storage.projectsDir, java.io.File(storage.projectsDir.file, path).absolutePath)!!

    /** A project made in the folder [path] (made first) and synced: its Drive file. */
    private fun uploadedIn(path: String, name: String): DriveFile {
        // The new folder is made current so the project lands inside it. The root is made current
        // again once the project is uploaded.
        ScreensTestSupport.onMain { storage.addFolderEntry(path); storage.currentFolderRef.set(folder(path)) }
        return uploadedProject(name, frames = 1).second.also { ScreensTestSupport.onMain { storage.currentFolderRef.set(storage.projectsDir) } }
    }

    private fun trashed(file: DriveFile): Boolean = drive().files().get(file.id).setFields("id, trashed").execute().trashed

    private fun firstPixel(guid: String): Int = ScreensTestSupport.onMain {
        // Entries are re-read from disk first, so a downloaded change is seen instead of stale
        // data.
        storage.projectsDir.fillEntries(true)
        val project = storage.findProjectByGuid(guid)!!
        project.frames[0].layers[0].loadBitmap().getPixel(1, 1)
    }

    @Test
    fun aProjectMadeAndEditedIsUploaded() {
        signIn()
        val project = ScreensTestSupport.threeFrameProject(name = "Walk")
        DriveJobHost.runJobs()
        // The counter after the first upload is kept, to show that the edit below changes it.
        val made = remoteFiles("name='${project.guid}'").single().appProperties["modifications"]
        // Edited in the editor (a frame added), then left with its back button.
        val editor = Robolectric.buildActivity(EditorActivity::class.java,
            Intent(app, EditorActivity::class.java).putExtra("PROJECT_DATA_KEY", project.guid)).setup().get()
        // The editor loads its project asynchronously, so the test waits before editing.
        ScreensTestSupport.waitUntil { editor.vb.vPaintView.project != null }
        ScreensTestSupport.onMain { project.addFrame(ScreensTestSupport.solid(4, 3, 0xFFFFFF00.toInt())) }
        // Leaving the editor is what queues the sync; the wait below confirms that.
        editor.vb.btnBack.performClick()
        assertTrue(ScreensTestSupport.waitUntil { DriveJobHost.queue.isNotEmpty() })
        DriveJobHost.runJobs()

        val file = remoteFiles("name='${project.guid}'").single()
        assertEquals(file.id, project.gdriveFileId)
        assertTrue(made != file.appProperties["modifications"])
        assertEquals("Walk", file.appProperties["name"])
        // A project in the root folder is stored with an empty path.
        assertEquals("", file.appProperties["path"])
        assertEquals(project.modificationsCounter.toString(), file.appProperties["modifications"])
        assertEquals(project.modificationsCounter, project.syncedModificationsCounter)
        assertEquals(SyncIdle, project.syncState.get())
        val names = ArrayList<String>()
        // Lists the downloaded zip's entry names. nextEntry returns null at the end, which breaks
        // the loop.
        ZipInputStream(drive().files().get(file.id).executeMediaAsInputStream()).use { zip ->
            while (true) names.add((zip.nextEntry ?: break).name)
        }
        assertTrue(names.toString(), "settings.json" in names)
        // Three frames plus the added one give at least four PNG entries.
        assertTrue(names.toString(), names.count { it.endsWith(".png") } >= 4)
    }

    /**
     * The other device's version of [file]: every layer image turned yellow (and moved into the
     * folder [dir]), renamed to [name] when given, one modification ahead. Its modification counter.
     */
    private fun changeOnTheOtherDevice(file: DriveFile, name: String? = null, dir: String = ""): String {
        // Rebuilds the zip entry by entry, writing the folder entry first when dir is given. Each
        // PNG is swapped for an opaque yellow one of the same size, and the name is set in
        // settings.json when given.
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            if (dir.isNotEmpty()) out.putNextEntry(ZipEntry(dir))
            ZipInputStream(drive().files().get(file.id).executeMediaAsInputStream()).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    var bytes = input.readBytes()
                    if (entry.name.endsWith(".png")) {
                        val old = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        val yellow = Bitmap.createBitmap(old.width, old.height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFFF00.toInt()) }
                        bytes = ByteArrayOutputStream().also { yellow.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                    }
                    if (name != null && entry.name == "settings.json") {
                        bytes = JSONObject(String(bytes)).put("name", name).toString().toByteArray()
                    }
                    // Layer references in settings.json get the dir prefix, so they match the
                    // renamed PNG entries. With an empty dir the text is unchanged.
                    if (entry.name == "settings.json") bytes = String(bytes).replace("\"layer_", "\"${dir}layer_").toByteArray()
                    out.putNextEntry(ZipEntry(if (entry.name.endsWith(".png")) dir + entry.name else entry.name))
                    out.write(bytes)
                    out.closeEntry()
                }
            }
        }
        // The counter is raised by one, from "5" to "6" for example, so this device sees the Drive
        // side as newer.
        val modifications = (file.appProperties["modifications"]!!.toLong() + 1).toString()
        drive().files().update(file.id, DriveFile().setAppProperties(mapOf("modifications" to modifications)),
            ByteArrayContent("application/zip", zip.toByteArray())).execute()
        return modifications
    }

    @Test
    fun aChangeMadeOnTheOtherSideIsDownloaded() {
        signIn()
        val (project, file) = uploadedProject("Jump")
        val modifications = changeOnTheOtherDevice(file)

        // syncIfEnabled queues the sync that runJobs then performs. The download sets the synced
        // counter to the Drive side's value.
        storage.syncIfEnabled()
        DriveJobHost.runJobs()
        assertEquals(0xFFFFFF00.toInt(), firstPixel(project.guid))
        assertEquals(modifications.toLong(), project.syncedModificationsCounter)
    }

    @Test
    fun aChangeWithItsLayersInASubfolderIsDownloaded() {
        signIn()
        val (project, file) = uploadedProject("Nest", frames = 1)
        changeOnTheOtherDevice(file, dir = "1/")
        storage.syncIfEnabled()
        DriveJobHost.runJobs()
        assertEquals(0xFFFFFF00.toInt(), firstPixel(project.guid))
    }

    @Test
    fun aDownloadedChangeShowsInItsRow() {
        val list = signIn()
        val (project, file) = uploadedProject("Jump", frames = 1)
        changeOnTheOtherDevice(file, "Jump far")
        storage.syncIfEnabled()
        DriveJobHost.runJobs()
        val listView = list.findViewById<ListView>(R.id.projectList)!!
        // getChildAt counts only visible rows, so the adapter position is offset by the first
        // visible position.
        val row = listView.getChildAt(positionOf(listView, project) - listView.firstVisiblePosition)
        assertEquals("Jump far", row.requireViewById<TextView>(R.id.list_item_name).text.toString())
        val thumbnail = (row.requireViewById<ImageView>(R.id.list_item_thumbnail).drawable as BitmapDrawable).bitmap
        // The thumbnail is refreshed with the downloaded yellow layer.
        assertEquals(0xFFFFFF00.toInt(), thumbnail.getPixel(0, 0))
    }

    @Test
    fun aRemovedProjectLandsInTheTrash() {
        val list = signIn()
        val (project, file) = uploadedProject("Gone")
        // Checked in the list and removed with its delete button.
        val listView = list.findViewById<ListView>(R.id.projectList)!!
        // Checks the project's row by its guid, then waits a second before pressing delete and
        // confirming in the dialog.
        listView.setItemChecked((0 until listView.adapter.count).first { (listView.adapter.getItem(it) as? Project)?.guid == project.guid }, true)
        ScreensTestSupport.waitUntil(1_000) { false }
        list.findViewById<View>(R.id.deleteButton)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(ScreensTestSupport.waitUntil { DriveJobHost.queue.isNotEmpty() })
        DriveJobHost.runJobs()
        assertTrue(drive().files().get(file.id).setFields("id, trashed").execute().trashed)
        assertFalse(project.directory.exists())
        assertNull(storage.findProjectByGuid(project.guid))
    }

    @Test
    fun removingAFolderTrashesOnlyItsOwnProjects() {
        signIn()
        val gone = uploadedIn("Art", "Gone")
        // The name "Pixel Art" ends with "Art", so a folder match by suffix or substring would
        // trash Kept as well.
        val kept = uploadedIn("Pixel Art", "Kept")
        ScreensTestSupport.onMain { storage.removeProject(folder("Art")) }
        DriveJobHost.runJobs()
        assertTrue(trashed(gone))
        assertFalse(trashed(kept))
    }

    @Test
    fun aDriveErrorWhileTrashingAFolderIsReportedAndTheJobEnds() {
        signIn()
        uploadedIn("Art", "Gone")
        ScreensTestSupport.onMain { storage.removeProject(folder("Art")) }
        val before = FirebaseCrashlytics.getInstance().lastRecorded
        // The job is started by hand, not through runJobs, so the server can be stopped while it
        // is still working.
        DriveJobHost.drained = false
        val controller = Robolectric.buildService(SyncDriveService::class.java).create()
        assertTrue(controller.get().onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        // Drive goes away once the folder's files are listed (the job resumes on the main looper)
        // and before they are trashed.
        val end = System.currentTimeMillis() + 20_000
        // The loop ends as soon as the main looper has work pending, or after 20 seconds.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        server.stop()
        assertTrue(ScreensTestSupport.waitUntil { DriveJobHost.drained })
        val recorded = FirebaseCrashlytics.getInstance().lastRecorded
        // A new IOException must be recorded, and the job must still drain its queue.
        assertTrue("$recorded", recorded !== before && recorded is java.io.IOException)
        controller.destroy()
    }

    /** The trash dialog's rows: the one of [name] clicked (selected). */
    private fun pickInTrash(list: ProjectListActivity, name: String): AlertDialog {
        shadowOf(list).clickMenuItem(R.id.list_menu_trash)
        var dialog: AlertDialog? = null
        assertTrue(ScreensTestSupport.waitUntil {
            // The wait accepts only a showing dialog whose list already has an adapter, meaning
            // its rows have loaded.
            dialog = (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView?.adapter != null }
            dialog != null
        })
        val listView = dialog!!.listView
        // Rows are built through the adapter. Each row's tag is its DriveFile, which carries the
        // project name in appProperties.
        val rows = (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView) }
        val row = rows.single { (it.tag as DriveFile).appProperties["name"] == name }
        row.performClick()
        return dialog!!
    }

    @Test
    fun theTrashRestoresOneProjectAndDeletesAnother() {
        val list = signIn()
        val (kept, keptFile) = uploadedProject("Keep", frames = 1)
        val (dropped, droppedFile) = uploadedProject("Drop", frames = 1)
        ScreensTestSupport.onMain { storage.removeProjects(listOf<Document>(kept, dropped)) }
        DriveJobHost.runJobs()
        assertEquals(2, remoteFiles("trashed=true").size)

        // The positive button restores the picked file, which leaves one file in the trash.
        pickInTrash(list, "Keep").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(ScreensTestSupport.waitUntil { remoteFiles("trashed=true").size == 1 })
        // The neutral button deletes the picked file for good, which the server's request log
        // records as a DELETE.
        pickInTrash(list, "Drop").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(ScreensTestSupport.waitUntil { remoteFiles("trashed=true").isEmpty() })
        assertEquals(listOf(keptFile.id), remoteFiles("trashed=false").map { it.id })
        assertTrue(server.requestLog.any { it == "DELETE /drive/v3/files/${droppedFile.id}" })

        // The next sync brings the restored project back to the device.
        storage.syncIfEnabled()
        DriveJobHost.runJobs()
        // COLORS[0] is the colour the project was made with. The restored project comes back with
        // it, while the deleted one stays gone.
        assertEquals(COLORS[0], firstPixel(kept.guid))
        assertNull(storage.findProjectByGuid(dropped.guid))
    }

    @Test
    fun aFailedTrashRequestClosesItsProgressAndIsTold() {
        val list = signIn()
        val uploaded = listOf("A", "B", "C").map { uploadedProject(it, frames = 1) }
        ScreensTestSupport.onMain { storage.removeProjects(uploaded.map { it.first }) }
        DriveJobHost.runJobs()
        // Restore, delete and delete all, each of a file deleted for good on the other device meanwhile.
        for ((i, button) in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE).withIndex()) {
            val dialog = pickInTrash(list, uploaded[i].first.name)
            // The file is deleted on Drive after it was picked, so the button's request gets a
            // 404. The toast must report it, and no progress dialog may stay open.
            drive().files().delete(uploaded[i].second.id).execute()
            ShadowToast.reset()
            dialog.getButton(button).performClick()
            assertTrue(ScreensTestSupport.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("404") == true })
            assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        }
    }

    @Test
    fun aRevisionRestoresAsANewProject() {
        val list = signIn()
        val (project, _) = uploadedProject("Rev", frames = 1)
        // Second revision: the layer turned yellow.
        ScreensTestSupport.onMain {
            project.frames[0].layers[0].loadBitmap().eraseColor(0xFFFFFF00.toInt())
            project.save()
            // Saving the yellow layer and renaming gives the file a second revision in the next
            // sync.
            storage.renameItem(project, "Rev 2")
        }
        DriveJobHost.runJobs()
        assertEquals(2, drive().revisions().list(project.gdriveFileId).execute().revisions.size)

        // Select the project in the list, then its revisions.
        val listView = list.findViewById<ListView>(R.id.projectList)!!
        val position = (0 until listView.adapter.count).first { (listView.adapter.getItem(it) as? Project)?.guid == project.guid }
        // The project is selected first because the revisions menu acts on the selected project.
        listView.performItemClick(null, position, position.toLong())
        ScreensTestSupport.waitUntil(1_000) { false }
        shadowOf(list).clickMenuItem(R.id.list_menu_revisions)
        var revisions: AlertDialog? = null
        assertTrue(ScreensTestSupport.waitUntil {
            revisions = (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.takeIf { shadowOf(it).view is ListView }
            revisions != null
        })
        // Newest first: position 1 is the first revision.
        (shadowOf(revisions!!).view as ListView).performItemClick(null, 1, 1)
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(confirm).view as EditText).setText("Restored")
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var restored: Project? = null
        assertTrue(ScreensTestSupport.waitUntil {
            restored = storage.currentFolderRef.get().entries.filterIsInstance<Project>().firstOrNull { it.name == "Restored" }
            restored != null
        })
        assertEquals(COLORS[0], firstPixel(restored!!.guid))
        // The copy has the first revision's colour, while the original keeps the yellow.
        assertEquals(0xFFFFFF00.toInt(), firstPixel(project.guid))
    }

    private fun positionOf(listView: ListView, project: Project): Int =
        (0 until listView.adapter.count).first { (listView.adapter.getItem(it) as? Project)?.guid == project.guid }

    /** [project] selected in the list, then changed on the other device and here, and synced: the Drive side's counter. */
    private fun conflict(list: ProjectListActivity, project: Project, file: DriveFile): Long {
        val listView = list.findViewById<ListView>(R.id.projectList)!!
        val position = positionOf(listView, project)
        listView.performItemClick(null, position, position.toLong())
        ScreensTestSupport.waitUntil(1_000) { false }
        // Only appProperties change on Drive, with the counter raised by one and a new name.
        // Together with the local rename, both sides are then ahead of the last sync.
        val cloud = file.appProperties["modifications"]!!.toLong() + 1
        drive().files().update(file.id, DriveFile().setAppProperties(mapOf("modifications" to cloud.toString(), "name" to "Other side"))).execute()
        ScreensTestSupport.onMain { storage.renameItem(project, "This side") }
        DriveJobHost.runJobs()
        return cloud
    }

    /** The conflict questions showing. */
    private fun conflictAsks(): List<AlertDialog> = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter {
        // Conflict dialogs are recognised by their message text.
        it.isShowing && shadowOf(it).message?.toString() == app.getString(R.string.list_sync_conflict)
    }

    @Test
    fun aConflictIsSettledWithTheSideTheUserKeeps() {
        val list = signIn()
        val (project, file) = uploadedProject("Both", frames = 1)
        val cloud = conflict(list, project, file)

        var ask: AlertDialog? = null
        assertTrue(ScreensTestSupport.waitUntil {
            ask = conflictAsks().lastOrNull()
            ask != null
        })
        // The positive button keeps this device's side, which queues a new upload.
        ask!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensTestSupport.waitUntil(2_000) { DriveJobHost.queue.isNotEmpty() }
        DriveJobHost.runJobs()
        val remote = remoteFiles("name='${project.guid}'").single()
        assertEquals("This side", remote.appProperties["name"])
        // The upload raises the Drive counter past the other side's value, so a cloud of 4 becomes
        // 5.
        assertEquals((cloud + 1).toString(), remote.appProperties["modifications"])
        assertEquals(SyncIdle, project.syncState.get())
    }

    @Test
    fun oneConflictingSyncAsksOnce() {
        val list = signIn()
        val (project, file) = uploadedProject("Once", frames = 1)
        conflict(list, project, file)
        // The 1-second pause gives a second question the chance to appear if one were going to.
        ScreensTestSupport.waitUntil(1_000) { false }
        assertEquals(1, conflictAsks().size)
    }

    @Test
    fun signingOutTurnsSyncOff() {
        val list = signIn()
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app))
        // A second click on the Drive item signs out, which turns sync off and leaves no account
        // or Drive service.
        shadowOf(list).clickMenuItem(R.id.list_menu_drive)
        ScreensTestSupport.waitUntil(2_000) { !PMApp.getInstance().config.isGoogleDriveSyncEnabled }
        assertFalse(PMApp.getInstance().config.isGoogleDriveSyncEnabled)
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertNull(GoogleDriveAuth.getDriveService(app))
    }

    @Test
    fun withSyncOffNothingIsSent() {
        // Signed in, then sync switched off in the settings (KEY_GOOGLE_DRIVE_SYNC_ENABLED).
        signIn()
        PMApp.getInstance().config.setGoogleDriveSyncEnabled(false)
        // The queue is cleared after turning sync off, so any item left in it must come from the
        // steps below.
        DriveJobHost.clear()
        val project = ScreensTestSupport.threeFrameProject(name = "Local")
        ScreensTestSupport.onMain { storage.renameItem(project, "Local only") }
        storage.syncIfEnabled()
        SyncDriveService.enqueueSync()
        assertTrue(DriveJobHost.queue.isEmpty())
        // No request reaches the server, so the project never gets a Drive file id.
        assertEquals(0, server.requestCount)
        assertNull(project.gdriveFileId)
    }

    @Test
    fun withoutADriveServiceAProjectIsNotLeftQueued() {
        // Sync on, but no account signed in.
        PMApp.getInstance().config.setGoogleDriveSyncEnabled(true)
        val project = ScreensTestSupport.threeFrameProject(name = "Local")
        ScreensTestSupport.onMain { storage.renameItem(project, "Renamed") }
        assertTrue(DriveJobHost.queue.isEmpty())
        // The rename must neither queue work nor leave the project marked as queued.
        assertFalse(project.syncState.get() === SyncingQueued)
    }

    @Test
    fun anUnreachableDriveIsReportedAndTheJobEnds() {
        signIn()
        // The server is stopped before the job runs. runJobs still asserts that the queue drains,
        // and an IOException must be recorded.
        server.stop()
        val before = FirebaseCrashlytics.getInstance().lastRecorded
        DriveJobHost.runJobs()
        val recorded = FirebaseCrashlytics.getInstance().lastRecorded
        assertTrue("$recorded", recorded !== before && recorded is java.io.IOException)
    }
}
