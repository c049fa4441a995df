/*
 * Opens PreviewActivity either directly by guid or through the project list's play item, and
 * checks the centre pixel of its PaintView rendered off screen. Playback is checked by advancing
 * the clock by each frame's delay and expecting the next frame's color, wrapping back to the
 * first. A preference turns on the one-finger zoom and move buttons, which are driven with
 * synthetic drags. An unknown guid must show an error toast and finish the activity.
 */
package com.sylador.pixelmotion.screens

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.preview.PreviewActivity
import com.sylador.pixelmotion.activity.projectlist.ProjectListActivity
import com.sylador.pixelmotion.screens.ScreensTestSupport.COLORS
import com.sylador.pixelmotion.screens.ScreensTestSupport.DELAYS
import com.sylador.pixelmotion.view.TintableImageButton
import com.sylador.pixelmotion.view.paintview.PaintView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The preview screen plays a project, shows a single frame, has the one-finger controls, refuses an unknown guid. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(guid: String): ActivityController<PreviewActivity> {
        val intent = Intent(app, PreviewActivity::class.java).putExtra("PROJECT_DATA_KEY", guid)
        // setup runs the full create, start and resume sequence, so the activity is ready when it
        // is returned.
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup()
    }

    /** The list's play item on [project]: the preview it starts. */
    private fun openFromList(project: Project): PreviewActivity {
        val list = Robolectric.buildActivity(ProjectListActivity::class.java).setup().get()
        // The condition never holds, so the call only waits for the list to fill.
        ScreensTestSupport.waitUntil(1_000) { false }
        val listView = list.findViewById<ListView>(R.id.projectList)!!
        // The safe cast skips adapter items that are not a Project; only the one with the same
        // guid matches.
        val position = (0 until listView.adapter.count).first { (listView.adapter.getItem(it) as? Project)?.guid == project.guid }
        // The row is selected first, so the play menu item then acts on this project.
        listView.performItemClick(null, position, position.toLong())
        ScreensTestSupport.waitUntil(1_000) { false }
        shadowOf(list).clickMenuItem(R.id.list_menu_play)
        val intent = ScreensTestSupport.nextStartedActivity()!!
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
    }

    private fun paintView(activity: PreviewActivity): PaintView = activity.findViewById(R.id.paint_view)!!

    /**
     * Renders the whole view and takes its centre pixel, where the project's flat frame color
     * shows.
     */
    private fun centre(view: View): Int = ScreensTestSupport.render(view).getPixel(view.width / 2, view.height / 2)

    /** The project as the list has it after a start: read back from disk, no layer bitmaps loaded. */
    private fun reloaded(project: Project): Project = ScreensTestSupport.onMain {
        val storage = ScreensTestSupport.storage()
        storage.projectsDir.fillEntries(true)
        storage.findProjectByGuid(project.guid)!!
    }

    @Test
    fun playsTheFramesInOrderAtTheirDelays() {
        // The project is read back from disk, so playback must load the layer bitmaps itself, as
        // it does when started from the list.
        val project = reloaded(ScreensTestSupport.threeFrameProject())
        val activity = openFromList(project)
        val view = paintView(activity)
        // Frames are sampled only once the animation is running.
        assertTrue(ScreensTestSupport.waitUntil { view.inAnimation })
        assertEquals(COLORS[0], centre(view))
        ScreensTestSupport.advance(DELAYS[0].toLong())
        assertEquals(COLORS[1], centre(view))
        ScreensTestSupport.advance(DELAYS[1].toLong())
        assertEquals(COLORS[2], centre(view))
        ScreensTestSupport.advance(DELAYS[2].toLong())
        // After the third delay, playback loops back to the first frame.
        assertEquals(COLORS[0], centre(view))
    }

    @Test
    fun aSingleFrameIsShown() {
        val project = reloaded(ScreensTestSupport.threeFrameProject(name = "One", frames = 1))
        val activity = open(project.guid).get()
        val view = paintView(activity)
        // A single frame does not animate, so the test waits on the pixel itself.
        ScreensTestSupport.waitUntil(5_000) { centre(view) == COLORS[0] }
        assertEquals(COLORS[0], centre(view))
    }

    @Test
    fun controlsAppearWithTheSettingAndMoveAndZoom() {
        val project = ScreensTestSupport.threeFrameProject(frames = 1)
        // Off by default: no buttons.
        val plain = open(project.guid).get()
        assertEquals(View.GONE, plain.findViewById<View>(R.id.zoomButton)!!.visibility)

        // commit writes synchronously, so the next activity reads the setting when it is created.
        app.getSharedPreferences("settings_pref", 0).edit().putBoolean("SHOW_ONE_FINGER_ZOOM_MOVE_BUTTONS", true).commit()
        val activity = open(project.guid).get()
        val zoom = activity.findViewById<TintableImageButton>(R.id.zoomButton)!!
        val translate = activity.findViewById<TintableImageButton>(R.id.translateButton)!!
        assertEquals(View.VISIBLE, zoom.visibility)
        assertEquals(View.VISIBLE, translate.visibility)
        val view = paintView(activity)
        ScreensTestSupport.waitUntil(5_000) { centre(view) == COLORS[0] }

        zoom.performClick()
        assertTrue(zoom.isChecked)
        assertEquals(PaintView.TouchMode.ONE_FINGER_ZOOM, view.touchMode)
        val before = view.scale
        // In zoom mode, a 40-pixel drag away from the centre must raise the scale more than 2.5
        // times.
        drag(view, view.width / 2f + 20f, view.height / 2f, view.width / 2f + 60f, view.height / 2f)
        assertTrue("zoomed in: ${view.scale} > $before", view.scale > before * 2.5f)

        translate.performClick()
        assertTrue(translate.isChecked)
        // The two buttons exclude each other: checking translate unchecks zoom.
        assertTrue(!zoom.isChecked)
        assertEquals(PaintView.TouchMode.ONE_FINGER_TRANSLATE, view.touchMode)
        val centreBefore = centre(view)
        // A corner-to-corner drag moves the project far enough that the centre pixel no longer
        // matches what it showed before.
        drag(view, 10f, 10f, view.width.toFloat() - 10f, view.height.toFloat() - 10f)
        // The project moved away from the centre of the view.
        assertNotEquals(centreBefore, centre(view))
    }

    private fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        // One gesture: a down, five evenly spaced moves 10 ms apart, and an up at 60 ms, all
        // sharing the down time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..5) {
            val f = i / 5f
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0))
        // Lets the view handle the gesture before the test reads the scale or renders.
        ScreensTestSupport.advance(50)
    }

    @Test
    fun anUnknownGuidShowsTheError() {
        val activity = open("no-such-project").get()
        // The toast is read from the shadow, and the activity must be finishing rather than
        // showing an empty preview.
        assertEquals(app.getString(R.string.project_not_found_or_corrupted), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
