/*
 * Drives ProjectListActivity through Robolectric, one test for each job of the list. The jobs are
 * browsing folders, creating, selecting, editing, renaming, duplicating, deleting, cut, copy and
 * paste, sharing, opening shared files, importing, and the ad banner. Fixtures are written
 * straight to filesDir/projects, with makeProject or plain directories, before the activity
 * starts. Each step then waits with StartTestSupport.waitUntil for the adapter or the files to
 * reach the expected state. Private helpers read the list adapter as Documents, click items by
 * name and follow the preview panel, and results are checked both on screen and on disk.
 */
package com.sylador.pixelmotion.start

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.ActionMode
import android.view.View
import android.widget.EditText
import android.widget.ListView
import app.dialog.NewProjectDialog
import app.dialog.RenameDialog
import app.frame.Document
import app.frame.Folder
import app.frame.Project
import com.google.android.gms.ads.AdView
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.activity.importing.RasterImportActivity
import com.sylador.pixelmotion.activity.preferences.PreferencesActivity
import com.sylador.pixelmotion.activity.preview.PreviewActivity
import com.sylador.pixelmotion.activity.projectlist.AdFailedListener
import com.sylador.pixelmotion.activity.projectlist.ProjectListActivity
import com.sylador.pixelmotion.activity.projectlist.view.PreviewView
import com.sylador.pixelmotion.start.StartTestSupport.allViews
import com.sylador.pixelmotion.start.StartTestSupport.makeProject
import com.sylador.pixelmotion.start.StartTestSupport.nextStarted
import com.sylador.pixelmotion.start.StartTestSupport.screenshot
import com.sylador.pixelmotion.start.StartTestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream

/** Each job of the project list, from the screen, on projects and folders made here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectListJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is the projects root the app lists; tests create their fixtures here before calling
     * start.
     */
    private val projectsDir get() = File(app.filesDir, "projects")

    /**
     * setup() creates, starts and resumes the activity, and the list loads its tree afterwards, so
     * callers pass the item count they expect to see.
     */
    private fun start(intent: Intent? = null, expected: Int): ProjectListActivity {
        val activity = Robolectric.buildActivity(ProjectListActivity::class.java, intent).setup().get()
        waitUntil { list(activity).adapter.count == expected }
        // An empty adapter counts 0 before the tree is loaded too: then wait for the loaded state.
        if (expected == 0) waitUntil { activity.requireViewById<View>(R.id.empty_container).visibility == View.VISIBLE }
        return activity
    }

    private fun list(activity: Activity) = activity.requireViewById<ListView>(R.id.projectList)
    private fun preview(activity: Activity) = activity.requireViewById<PreviewView>(R.id.previewView)
    /**
     * Every adapter item is read as a Document; folders come back as Folder and projects as
     * Project.
     */
    private fun items(activity: Activity) = (0 until list(activity).adapter.count).map { list(activity).adapter.getItem(it) as Document }
    private fun names(activity: Activity) = items(activity).map { it.name }
    /**
     * The assert fails with the name when it is missing, instead of passing -1 on to a click.
     * Duplicate names resolve to the first match.
     */
    private fun position(activity: Activity, name: String) = names(activity).indexOf(name).also { assertTrue("$name listed", it >= 0) }

    private fun tap(activity: Activity, name: String) {
        shadowOf(list(activity)).performItemClick(position(activity, name))
        // The condition is always true: the call is made only for the looper work waitUntil
        // performs, not to wait on a state.
        waitUntil { true }
    }

    private fun select(activity: Activity, name: String): Project {
        tap(activity, name)
        // The preview fills in after the click, and waiting on its project name ties the returned
        // Project to this tap.
        waitUntil { (preview(activity).project as? Project)?.name == name }
        return preview(activity).project as Project
    }

    private fun actionMode(activity: ProjectListActivity): ActionMode? =
        ProjectListActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(activity) as ActionMode?

    private fun confirmLatestDialog() {
        // Presses the positive button of the most recent AlertDialog, which is how the delete
        // prompts are confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }

    @Test
    fun showsFoldersAndProjectsAndEntersAndLeavesFolders() {
        makeProject(projectsDir, "Top")
        val folder = File(projectsDir, "Sketches").apply { mkdirs() }
        makeProject(folder, "Inner", frames = 2)
        val activity = start(expected = 2)
        assertEquals(listOf("Sketches", "Top"), names(activity))
        screenshot(activity, "project-list")

        tap(activity, "Sketches")
        waitUntil { names(activity) == listOf("Inner") }
        assertEquals("Sketches", activity.title)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.backButton).visibility)
        screenshot(activity, "project-list-folder")

        // Both the back button and the system back leave the folder for its parent.
        activity.requireViewById<View>(R.id.backButton).performClick()
        waitUntil { names(activity) == listOf("Sketches", "Top") }
        tap(activity, "Sketches")
        waitUntil { names(activity) == listOf("Inner") }
        activity.onBackPressed()
        waitUntil { names(activity) == listOf("Sketches", "Top") }
    }

    @Test
    fun newProjectIsCreatedWithItsBackgroundAndOpensTheEditor() {
        val activity = start(expected = 0)
        // With expected 0, start has already waited for this container, so the list has loaded
        // empty.
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.empty_container).visibility)
        activity.requireViewById<View>(R.id.add_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as NewProjectDialog
        dialog.requireViewById<EditText>(R.id.etProjectName).setText("Walk cycle")
        dialog.requireViewById<EditText>(R.id.etFrameWidth).setText("16")
        dialog.requireViewById<EditText>(R.id.etFrameHeight).setText("24")
        // bgWhite chooses the background that is checked below as Color.WHITE.
        dialog.requireViewById<View>(R.id.bgWhite).performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Creating the project also launches the editor, which receives the project's guid under
        // PROJECT_DATA_KEY.
        val editor = nextStarted()
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        waitUntil { names(activity) == listOf("Walk cycle") }
        val project = items(activity)[0] as Project
        assertEquals(project.guid, editor.getStringExtra("PROJECT_DATA_KEY"))
        assertEquals(16, project.width)
        assertEquals(24, project.height)
        assertEquals(Color.WHITE, project.background)
        // The project's folder on disk is named by its guid, not by its display name.
        assertTrue(File(projectsDir, "${project.guid}/settings.json").isFile)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.empty_container).visibility)
    }

    @Test
    fun selectingAProjectShowsItAndPlaysSeveralFrames() {
        makeProject(projectsDir, "Still")
        makeProject(projectsDir, "Moving", frames = 3)
        val activity = start(expected = 2)
        val paintView = preview(activity).vb.paintView

        select(activity, "Moving")
        // A project of three frames animates, and the one-frame project selected next does not.
        assertTrue(paintView.inAnimation)
        screenshot(activity, "project-list-selected")
        select(activity, "Still")
        assertFalse(paintView.inAnimation)
        assertEquals(View.GONE, preview(activity).vb.hintText.visibility)
    }

    @Test
    fun previewButtonsEditRenameDuplicateAndDelete() {
        makeProject(projectsDir, "Hero")
        val activity = start(expected = 1)
        val project = select(activity, "Hero")
        // In this panel, redoButton opens the editor, undoButton renames, clearButton duplicates
        // and closeButton deletes, whatever their ids suggest.
        val vb = preview(activity).vb

        vb.redoButton.performClick()
        val editor = nextStarted()
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        assertEquals(project.guid, editor.getStringExtra("PROJECT_DATA_KEY"))

        vb.undoButton.performClick()
        val rename = ShadowDialog.getLatestDialog() as RenameDialog
        allViews(rename.window!!.decorView).filterIsInstance<EditText>().single().setText("Villain")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { names(activity) == listOf("Villain") }
        // Also waits for settings.json to hold the new name, so the rename is checked on disk and
        // not only in the adapter.
        waitUntil { File(projectsDir, "${project.guid}/settings.json").readText().contains("Villain") }

        vb.clearButton.performClick()
        waitUntil { names(activity).size == 2 }
        // The duplicate takes the original's name plus " (copy)" and is listed after it.
        assertEquals(listOf("Villain", "Villain (copy)"), names(activity))

        select(activity, "Villain (copy)")
        val copy = preview(activity).project as Project
        vb.closeButton.performClick()
        // Deleting asks first; the copy goes only after the prompt is confirmed, and then its guid
        // folder is removed.
        confirmLatestDialog()
        waitUntil { names(activity) == listOf("Villain") }
        assertFalse(File(projectsDir, copy.guid).exists())
    }

    @Test
    fun multiSelectCutsCopiesPastesAndDeletes() {
        makeProject(projectsDir, "Alpha")
        makeProject(projectsDir, "Beta")
        File(projectsDir, "Box").mkdirs()
        val activity = start(expected = 3)
        val listView = list(activity)

        // Cut Alpha and paste it into Box: it moves.
        listView.setItemChecked(position(activity, "Alpha"), true)
        // Checking an item opens the contextual action mode asynchronously, and the delete button
        // shows with it.
        waitUntil { actionMode(activity) != null }
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.deleteButton).visibility)
        screenshot(activity, "project-list-multiselect")
        actionMode(activity)!!.menu.performIdentifierAction(R.id.list_cab_cut, 0)
        // Cut and copy both close the action mode before anything is pasted.
        waitUntil { actionMode(activity) == null }
        tap(activity, "Box")
        waitUntil { names(activity).isEmpty() }
        // Paste is an options-menu item of the open folder, not part of the action mode.
        shadowOf(activity).clickMenuItem(R.id.list_menu_paste)
        waitUntil { names(activity) == listOf("Alpha") }
        activity.onBackPressed()
        // Box is listed before Beta although Beta sorts first by name, so folders come ahead of
        // projects. Alpha is gone from here, so the cut moved it.
        waitUntil { names(activity) == listOf("Box", "Beta") }

        // Copy Beta and paste it into Box: it stays here too.
        listView.setItemChecked(position(activity, "Beta"), true)
        waitUntil { actionMode(activity) != null }
        actionMode(activity)!!.menu.performIdentifierAction(R.id.list_cab_copy, 0)
        waitUntil { actionMode(activity) == null }
        tap(activity, "Box")
        waitUntil { names(activity) == listOf("Alpha") }
        shadowOf(activity).clickMenuItem(R.id.list_menu_paste)
        waitUntil { names(activity) == listOf("Alpha", "Beta") }
        activity.onBackPressed()
        waitUntil { names(activity) == listOf("Box", "Beta") }
        // Copy leaves Beta here and adds a second entry to Box on disk.
        assertEquals(2, File(projectsDir, "Box").list()!!.size)

        // Select both in Box and delete them with the delete button.
        tap(activity, "Box")
        waitUntil { names(activity).size == 2 }
        listView.setItemChecked(position(activity, "Alpha"), true)
        listView.setItemChecked(position(activity, "Beta"), true)
        waitUntil { actionMode(activity) != null }
        // The delete button removes every checked item after the confirm prompt, and Box's
        // directory is left empty on disk.
        activity.requireViewById<View>(R.id.deleteButton).performClick()
        confirmLatestDialog()
        waitUntil { names(activity).isEmpty() }
        assertEquals(0, File(projectsDir, "Box").list()!!.size)

        // Rename the one checked item from the action mode.
        activity.onBackPressed()
        waitUntil { names(activity) == listOf("Box", "Beta") }
        // With one item checked, the action mode offers rename; renaming a folder renames its
        // directory and ends the mode.
        listView.setItemChecked(position(activity, "Box"), true)
        waitUntil { actionMode(activity) != null }
        actionMode(activity)!!.menu.performIdentifierAction(R.id.list_cab_rename, 0)
        val rename = ShadowDialog.getLatestDialog() as RenameDialog
        allViews(rename.window!!.decorView).filterIsInstance<EditText>().single().setText("Crate")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { names(activity) == listOf("Crate", "Beta") && actionMode(activity) == null }
        assertTrue(File(projectsDir, "Crate").isDirectory)
    }

    @Test
    fun createsAFolder() {
        val activity = start(expected = 0)
        shadowOf(activity).clickMenuItem(R.id.list_menu_new_folder)
        // The new-folder prompt's whole content view is the name field, hence the cast to
        // EditText.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Backgrounds")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { names(activity) == listOf("Backgrounds") }
        // The new entry is a Folder, backed by a plain directory under projects.
        assertTrue(items(activity)[0] is Folder)
        assertTrue(File(projectsDir, "Backgrounds").isDirectory)
    }

    @Test
    fun sharesTheSelectedProjectFile() {
        makeProject(projectsDir, "Gift", frames = 2)
        val activity = start(expected = 1)
        select(activity, "Gift")
        shadowOf(activity).clickMenuItem(R.id.list_menu_share)
        // Share starts a chooser wrapping ACTION_SEND of the project MIME type, with a content URI
        // from the app's FileProvider.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/vnd.pixelmotion.project", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.sylador.pixelmotion.provider", uri.authority)
        // The list itself is excluded from the chooser, so the file is not offered back to this
        // screen.
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!
        assertEquals(ProjectListActivity::class.java.name, (excluded[0] as android.content.ComponentName).className)
        // The URI must open through the content resolver and hold data.
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } > 0)
    }

    @Test
    fun opensASharedProjectFile() {
        val elsewhere = File(app.cacheDir, "elsewhere").apply { mkdirs() }
        // The project is built outside projectsDir and packed with the suspend saveToCache, so
        // only the import puts it in the list.
        val shared = runBlocking { makeProject(elsewhere, "Received", frames = 2).saveToCache(app) }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "application/vnd.pixelmotion.project")
        val send = Intent(Intent.ACTION_SEND).setType("application/vnd.pixelmotion.project").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        // Both ACTION_VIEW and ACTION_SEND with this MIME type resolve to the list activity.
        for (i in listOf(intent, send)) assertEquals(ProjectListActivity::class.java.name, app.packageManager.resolveActivity(i, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(ProjectListActivity::class.java, intent).setup()
        val activity = controller.get()
        waitUntil { names(activity) == listOf("Received") }
        waitUntil { (preview(activity).project as? Project)?.name == "Received" }
        val project = items(activity)[0] as Project
        assertEquals(2, project.frameCount)
        // The imported copy gets a guid folder of its own under projects.
        assertTrue(File(projectsDir, "${project.guid}/settings.json").isFile)
        // Sent to the open list, it is imported again as a project of its own.
        controller.newIntent(send)
        // This gives two projects named Received, because importing never merges by name.
        waitUntil { names(activity) == listOf("Received", "Received") }
    }

    @Test
    fun importsAnImageAndSelectsTheNewProject() {
        val activity = start(expected = 0)
        shadowOf(activity).clickMenuItem(R.id.list_menu_import)
        val chooser = nextStarted()
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        val image = File(app.cacheDir, "sprite.png")
        val bitmap = android.graphics.Bitmap.createBitmap(6, 5, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        FileOutputStream(image).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // receiveResult feeds the picked file's URI back as the chooser's result, and the list
        // passes it on to RasterImportActivity.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val importIntent = nextStarted()
        assertEquals(RasterImportActivity::class.java.name, importIntent.component!!.className)
        // should_edit must be false here; reading it with a default of true makes a missing extra
        // fail.
        assertFalse(importIntent.getBooleanExtra("should_edit", true))
        assertEquals(Uri.fromFile(image), importIntent.data)

        // The import screen makes the project (its confirm button) and answers with its guid.
        val importer = Robolectric.buildActivity(RasterImportActivity::class.java, importIntent).setup().get()
        // The import screen fills the name field itself, and waiting for that keeps its fill from
        // overwriting the name typed next.
        waitUntil { importer.findViewById<EditText>(R.id.name_edit_text)?.text?.isNotEmpty() == true }
        importer.requireViewById<EditText>(R.id.name_edit_text).setText("sprite")
        importer.requireViewById<View>(R.id.primaryButton).performClick()
        waitUntil { importer.isFinishing }
        val answer = shadowOf(importer)
        assertEquals(Activity.RESULT_OK, answer.resultCode)
        // Robolectric delivers no result between activities, so the importer's code and intent are
        // handed to the list by hand; the list then selects the new project.
        shadowOf(activity).receiveResult(importIntent, answer.resultCode, answer.resultIntent)
        waitUntil { (preview(activity).project as? Project)?.name == "sprite" }
        assertEquals(listOf("sprite"), names(activity))
    }

    @Test
    fun opensSettingsAndThePreviewScreen() {
        makeProject(projectsDir, "Loop", frames = 2)
        val activity = start(expected = 1)
        shadowOf(activity).clickMenuItem(R.id.list_menu_settings)
        assertEquals(PreferencesActivity::class.java.name, nextStarted().component!!.className)

        val project = select(activity, "Loop")
        // Play is pressed after a project is selected, and passes that project's guid under the
        // same key the editor uses.
        shadowOf(activity).clickMenuItem(R.id.list_menu_play)
        val play = nextStarted()
        assertEquals(PreviewActivity::class.java.name, play.component!!.className)
        assertEquals(project.guid, play.getStringExtra("PROJECT_DATA_KEY"))
    }

    @Test
    fun reloadsProjectSettingsAfterTheEditor() {
        makeProject(projectsDir, "Draft")
        val activity = start(expected = 1)
        val project = select(activity, "Draft")
        preview(activity).vb.redoButton.performClick()
        val editor = nextStarted()
        // The editor renamed it on disk.
        val settings = File(projectsDir, "${project.guid}/settings.json")
        // Changes the name on disk as the editor would, before the editor's result comes back.
        settings.writeText(settings.readText().replace("\"Draft\"", "\"Final\""))
        // An OK result with no data makes the list reread the project's settings and show the new
        // name.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null)
        waitUntil { names(activity) == listOf("Final") }
    }

    @Test
    fun bannerReportsThatNoAdIsAvailable() {
        // Cleared first, so only logs from this activity can match below.
        ShadowLog.clear()
        val activity = start(expected = 0)
        val container = activity.requireViewById<android.view.ViewGroup>(R.id.list_container)
        // The banner is added as a direct AdView child of list_container; single() fails if there
        // is none or more than one.
        val banner = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<AdView>().single()
        assertTrue(banner.adListener is AdFailedListener)
        // The test expects the ad load to fail, so the listener's failure log under the list's TAG
        // shows that it was called.
        assertTrue(ShadowLog.getLogsForTag(ProjectListActivity.TAG).any { it.msg.startsWith("onAdFailedToLoad") })
    }
}
