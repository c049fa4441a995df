/*
 * Follows the app from launch to the project list under Robolectric: PMApp's startup, the splash
 * moving projects from external to internal storage, its timed logo animation and the hand-off to
 * ProjectListActivity. The animation runs on wall-clock time, so the tests draw frames in loops
 * with short sleeps and idle passes. A second test puts a plain file where the internal projects
 * folder belongs. It checks that the projects stay put and the list never opens.
 */
package com.sylador.pixelmotion.start

import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.frame.Document
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.projectlist.ProjectListActivity
import com.sylador.pixelmotion.activity.splash.ProjectMigrator
import com.sylador.pixelmotion.activity.splash.SplashActivity
import com.sylador.pixelmotion.start.StartTestSupport.drawFrame
import com.sylador.pixelmotion.start.StartTestSupport.makeProject
import com.sylador.pixelmotion.start.StartTestSupport.screenshot
import com.sylador.pixelmotion.start.StartTestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** PMApp starts, the splash moves the projects to internal storage, the list opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartChainTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun externalProjects() = File(app.getExternalFilesDir(null), "projects")

    @Test
    fun startMovesProjectsAndOpensTheList() {
        // PMApp.onCreate ran: the app is reachable and its notification channel exists.
        assertSame(app, PMApp.getInstance())
        // getNotificationChannel gives null for an id never registered, so a non-null result
        // proves PMApp created the channel.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("project_persistance"))
        val guid = makeProject(externalProjects(), "Moved").guid

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        screenshot(splash, "start-splash")
        // Together with the next check this shows a move: the folder is gone from external storage
        // and its settings.json exists under filesDir.
        waitUntil { !File(externalProjects(), guid).exists() }
        assertTrue(File(app.filesDir, "projects/$guid/settings.json").isFile)

        // Frames are drawn as a device would: the logo shows after the fade-in and the pause.
        val logoAt = System.currentTimeMillis() + 3200
        // About 3.2 s of real time at roughly 30 ms a pass, so at most about a hundred frames,
        // each followed by an idle so the animation's callbacks run.
        while (System.currentTimeMillis() < logoAt) {
            drawFrame(splash)
            waitUntil { true }
            Thread.sleep(30)
        }
        screenshot(splash, "start-splash-logo")
        // Nothing has started yet: the list waits for the animation to end, not just for the
        // migration.
        assertNull(shadowOf(app).nextStartedActivity)
        // A tap skips to the last fade, after which the list starts.
        splash.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        var next: Intent? = null
        // Allows up to 8 s; each pass draws a frame so the last fade can progress to its end.
        waitUntil(8000) {
            drawFrame(splash)
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        assertEquals(ProjectListActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)

        // Built from the intent the splash started, so anything it carries reaches the list.
        val list = Robolectric.buildActivity(ProjectListActivity::class.java, next).setup().get()
        val listView = list.requireViewById<ListView>(R.id.projectList)
        waitUntil { listView.adapter.count == 1 }
        assertEquals("Moved", (listView.adapter.getItem(0) as Document).name)
        screenshot(list, "start-list")
    }

    @Test
    fun migrationKeepsProjectsWhenTheInternalFolderCannotBeMade() {
        val guid = makeProject(externalProjects(), "Kept").guid
        // A plain file where the projects folder belongs: mkdirs cannot make the folder.
        File(app.filesDir, "projects").writeText("not a folder")

        // Called directly to check the result alone; it is expected to fail because the internal
        // folder cannot be created.
        val result = runBlocking { ProjectMigrator().migrate(app) }
        assertFalse(result.success)
        // A failed migration must leave the external copy untouched.
        assertTrue(File(externalProjects(), "$guid/settings.json").isFile)

        // Through the splash: an error dialog, and OK leaves without opening the list.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        screenshot(splash, "start-migration-error")
        assertTrue(File(externalProjects(), "$guid/settings.json").isFile)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { splash.isFinishing }
        // Even when the animation then ends, the list does not open.
        splash.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        // 1.5 s of drawn frames lets the animation reach its end; with the dialog's OK already
        // pressed, no list may start.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            drawFrame(splash)
            waitUntil { true }
            Thread.sleep(20)
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
