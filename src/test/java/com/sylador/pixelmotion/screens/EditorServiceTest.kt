/*
 * Starts EditorService through its companion, takes the intent that start sent from Robolectric's
 * shadow application, and builds the service from that intent. The tests check four things for a
 * known guid. The started service becomes the companion's instance and holds the very Project
 * object for that guid. Its foreground notification's content intent reopens EditorActivity on
 * that guid. Destroying the service clears the instance. An unknown guid still starts the service
 * and shows the notification, but leaves no project.
 */
package com.sylador.pixelmotion.screens

import android.app.Service
import android.content.Intent
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.service.EditorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The paused editor's project is kept, and the notification reopens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Start only records the intent under Robolectric, so the intent is taken from the shadow
     * queue to build the service by hand.
     */
    private fun startedServiceIntent(guid: String): Intent {
        val companion: EditorService.Companion = EditorService.Companion
        companion.start(app, guid)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun keepsTheProjectAndItsNotificationReopensIt() {
        val project = ScreensTestSupport.threeFrameProject()
        val intent = startedServiceIntent(project.guid)
        val controller = Robolectric.buildService(EditorService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        val companion: EditorService.Companion = EditorService.Companion
        // assertSame rather than assertEquals: the service must hold the same Project object that
        // threeFrameProject returned, not an equal one.
        assertSame(service, companion.instance)
        assertSame(project, service.project)

        val notification = shadowOf(service).lastForegroundNotification
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(EditorActivity::class.java.name, open.component!!.className)
        assertEquals(project.guid, open.getStringExtra("PROJECT_DATA_KEY"))

        controller.destroy()
        assertNull(companion.instance)
    }

    @Test
    fun anUnknownGuidKeepsNoProjectButStillRuns() {
        val service = Robolectric.buildService(EditorService::class.java, startedServiceIntent("gone")).create().get()
        // A second start command goes straight to onStartCommand so its return value can be read;
        // START_NOT_STICKY is expected even when the guid matches nothing.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(app, EditorService::class.java).putExtra("project", "gone"), 0, 1))
        assertNull(service.project)
        assertEquals("gone", shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent.getStringExtra("PROJECT_DATA_KEY"))
    }
}
