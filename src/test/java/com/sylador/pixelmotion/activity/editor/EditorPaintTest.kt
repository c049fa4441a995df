/*
 * Drives the editor activity end to end under Robolectric with native graphics. Each test builds a
 * saved project through EditorTestSupport, opens it in the editor, and feeds synthetic touch,
 * mouse or wheel events to the paint view. It then reads the painted pixels back from the
 * project's layers or from disk. The foreground colour is set to red before every test, and
 * select() switches the active performer through the instrument panel, so painted pixels are
 * expected to be red or transparent. Other tests cover undo, redo, save and back, the overflow
 * button on wide screens, an unknown project id, and the service started when the editor is
 * paused.
 */
package com.sylador.pixelmotion.activity.editor

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.app
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.clickPopupItem
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.createProject
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleUntil
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.openEditor
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.pixel
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.screenPoint
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.stroke
import com.sylador.pixelmotion.model.paint.performer.Eraser
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.Pencil
import com.sylador.pixelmotion.service.EditorService
import com.sylador.pixelmotion.view.paintview.PaintView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Draw with pencil and eraser, undo/redo, save, back, keep the project while paused. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorPaintTest {
    /**
     * The companion holds the shared foreground colour the performers paint with; red() writes it
     * through this alias.
     */
    private val performers: PaintPerformer.Companion = PaintPerformer.Companion

    /**
     * Runs before every test, so each stroke below is expected to leave Color.RED where it paints.
     */
    @Before
    fun red() {
        performers.foregroundColor = Color.RED
    }

    /**
     * Picks a performer the way a user does, by clicking its button in the instrument panel, then
     * calls onForegroundColorChanged on the paint view; the `!!` fails the test if the panel has
     * no button for [type].
     */
    private fun select(activity: EditorActivity, type: Class<out PaintPerformer>) {
        EditorActivity.getPaintInstrumentsPanelOf(activity).buttons[type]!!.performClick()
        activity.vb.vPaintView.onForegroundColorChanged()
    }

    @Test
    fun opensTheProjectGivenByTheList() {
        val project = createProject("Open me", 16, 12)
        val activity = openEditor(project.guid).get()
        // assertSame demands the identical frame object, so the editor must work on the project
        // instance the storage created, not a reloaded copy.
        assertSame(project.frames[0], activity.vb.vPaintView.project!!.currentFrame)
        assertTrue(activity.vb.hsvInstruments.childCount > 0)
        // Writes the whole window to target/screenshots/editor-open.png; nothing is asserted on
        // the image.
        EditorTestSupport.screenshot(activity.window.decorView, "editor-open")
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-port")
    fun aWideScreenInPortraitShowsOnlyTheOverflowButton() {
        // With the w600dp portrait qualifier the toolbar is expected to show btnMore and hide
        // btnMenu.
        val activity = openEditor(createProject("Wide", 8, 8).guid).get()
        assertEquals(View.VISIBLE, activity.vb.btnMore.visibility)
        assertEquals(View.GONE, activity.vb.btnMenu.visibility)
    }

    @Test
    fun anUnknownProjectClosesTheEditorWithAMessage() {
        // The guid matches no stored project, so the editor must finish itself and show the
        // generic error toast.
        val activity = Robolectric.buildActivity(EditorActivity::class.java,
            android.content.Intent(app, EditorActivity::class.java).putExtra("PROJECT_DATA_KEY", "no-such-guid")).setup().get()
        idleUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theSecondaryButtonErasesForOneStrokeOnly() {
        val project = createProject("Mouse", 6, 6)
        val activity = openEditor(project.guid).get()
        val view = activity.vb.vPaintView
        select(activity, Pencil::class.java)
        EditorActivity.getPaintInstrumentsPanelOf(activity).buttons[Pencil::class.java]!!.performClick() // its settings
        stroke(view, 0f, 0f, 4f, 0f)
        // A stroke with the secondary mouse button (stroke() then reports a mouse tool) erases
        // pixel (2, 0) of the red line although the pencil was selected.
        stroke(view, 2f, 0f, buttonState = android.view.MotionEvent.BUTTON_SECONDARY)
        assertEquals(0, pixel(project, 2, 0))
        // After that stroke the top of the performer stack is a pencil again and not the eraser.
        assertTrue(view.paintPerformers.peek() is Pencil && view.paintPerformers.peek() !is Eraser)
        assertTrue("the pencil's settings are back", activity.findViewById<android.view.View>(R.id.size_seek_bar) != null)
        // A plain stroke on row 1 must paint red, so the eraser did not outlive the secondary
        // stroke.
        stroke(view, 0f, 1f)
        assertEquals(Color.RED, pixel(project, 0, 1))

        // a secondary press that turns into a pinch gives the eraser back too
        val a = screenPoint(view, 3f, 3f)
        // Secondary press at pixel (3, 3); a second finger at (5, 5) then makes it a two-pointer
        // gesture before the first pointer lifts.
        touch(view, MotionEvent.ACTION_DOWN, a, buttonState = MotionEvent.BUTTON_SECONDARY)
        // ACTION_POINTER_DOWN combined with index 1 shifted by ACTION_POINTER_INDEX_SHIFT says the
        // pointer at index 1 just went down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, screenPoint(view, 5f, 5f))
        touch(view, MotionEvent.ACTION_UP, a)
        assertTrue(view.paintPerformers.peek() !is Eraser)
        // Row 2 must again take red, so the temporary eraser was given back even though the
        // gesture never ended as a plain stroke.
        stroke(view, 0f, 2f)
        assertEquals(Color.RED, pixel(project, 0, 2))
    }

    /** One raw event with a pointer at each of the screen points [pts]. */
    private fun touch(view: PaintView, action: Int, vararg pts: FloatArray, buttonState: Int = 0) {
        // Pointer ids follow the array index and every pointer is a finger whatever buttonState
        // says, unlike stroke(), which switches to a mouse tool when a button is set.
        val props = Array(pts.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pts.size) { i -> MotionEvent.PointerCoords().apply { x = pts[i][0]; y = pts[i][1]; pressure = 1f; size = 1f } }
        // Down and event times are both 0 and the source is 0; only the action, pointer positions
        // and buttonState vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pts.size, props, coords, 0, buttonState, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun aCancelledStrokeIsDroppedAndTheNextStartsAfresh() {
        val project = createProject("Cancel", 6, 6)
        val activity = openEditor(project.guid).get()
        val view = activity.vb.vPaintView
        select(activity, Pencil::class.java)
        // The cancelled gesture runs from pixel (0, 1) to (4, 1), so (2, 1) lies on its path.
        touch(view, MotionEvent.ACTION_DOWN, screenPoint(view, 0f, 1f))
        touch(view, MotionEvent.ACTION_MOVE, screenPoint(view, 4f, 1f))
        touch(view, MotionEvent.ACTION_CANCEL, screenPoint(view, 4f, 1f)) // a parent took the gesture
        // A fresh stroke after the cancel must paint on its own, and (2, 1) must stay transparent,
        // so nothing of the cancelled path was committed.
        stroke(view, 0f, 4f)
        assertEquals(Color.RED, pixel(project, 0, 4))
        assertEquals(0, pixel(project, 2, 1))
    }

    @Test
    fun theWheelZoomsAboutThePointer() {
        val project = createProject("Wheel", 20, 20)
        // Set directly on the in-memory layer bitmap before the editor opens; the editor works on
        // this same project object.
        project.frames[0].layers[0].loadBitmapSync().setPixel(1, 1, Color.RED)
        val view = openEditor(project.guid).get().vb.vPaintView
        // Screen position of pixel (1, 1) in the fitted, unzoomed view; all wheel events are sent
        // there.
        val at = screenPoint(view, 1f, 1f)
        val props = arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE })
        // AXIS_VSCROLL of -1 on a mouse pointer with SOURCE_MOUSE, dispatched as a generic motion
        // event rather than a touch.
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = at[0]; y = at[1]; setAxisValue(MotionEvent.AXIS_VSCROLL, -1f) })
        repeat(5) { view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)) }
        // Renders the view after five notches; if the zoom were about another point, pixel (1, 1)
        // would drift from under the pointer and the screen pixel there would not be red.
        val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertEquals("the pixel stays under the pointer", Color.RED, shown.getPixel(at[0].toInt(), at[1].toInt()))
    }

    @Test
    fun pencilAndEraserChangeTheCurrentLayer() {
        val project = createProject("Draw", 10, 10)
        val activity = openEditor(project.guid).get()
        val view = activity.vb.vPaintView
        select(activity, Pencil::class.java)
        // One stroke from (1, 2) to (6, 2) must fill every pixel in between, while (1, 3) and (7,
        // 2) stay empty: the line is one pixel thick and stops at its end point.
        stroke(view, 1f, 2f, 6f, 2f)
        for (x in 1..6) assertEquals("pencil at $x", Color.RED, pixel(project, x, 2))
        assertEquals(0, pixel(project, 1, 3))
        assertEquals(0, pixel(project, 7, 2))

        select(activity, Eraser::class.java)
        // Erasing (3, 2) to (4, 2) clears exactly those two; their neighbours (2, 2) and (5, 2)
        // keep the red.
        stroke(view, 3f, 2f, 4f, 2f)
        assertEquals(0, pixel(project, 3, 2))
        assertEquals(0, pixel(project, 4, 2))
        assertEquals(Color.RED, pixel(project, 2, 2))
        assertEquals(Color.RED, pixel(project, 5, 2))
    }

    @Test
    fun undoAndRedoRestoreAndReapplyStrokes() {
        val project = createProject("Undo", 8, 8)
        val activity = openEditor(project.guid).get()
        val view = activity.vb.vPaintView
        select(activity, Pencil::class.java)
        // Two undoable strokes: a red line over (0..3, 0), then an eraser dab at (1, 0).
        stroke(view, 0f, 0f, 3f, 0f)
        select(activity, Eraser::class.java)
        stroke(view, 1f, 0f)
        assertEquals(0, pixel(project, 1, 0))
        assertTrue(activity.vb.btnUndo.isEnabled)

        // Undo goes in reverse: the first click restores the erased pixel, the second removes the
        // line, leaving nothing to undo.
        activity.vb.btnUndo.performClick()
        assertEquals("eraser undone", Color.RED, pixel(project, 1, 0))
        activity.vb.btnUndo.performClick()
        assertEquals("pencil undone", 0, pixel(project, 0, 0))
        assertFalse(activity.vb.btnUndo.isEnabled)
        assertTrue(activity.vb.btnRedo.isEnabled)

        // Redo replays in the original order: first the line, so (1, 0) is red again, then the
        // eraser, which clears it while (3, 0) stays red.
        activity.vb.btnRedo.performClick()
        assertEquals(Color.RED, pixel(project, 1, 0))
        activity.vb.btnRedo.performClick()
        assertEquals(0, pixel(project, 1, 0))
        assertEquals(Color.RED, pixel(project, 3, 0))
        assertFalse(activity.vb.btnRedo.isEnabled)
    }

    @Test
    fun saveAndBackWriteThePixels() {
        val project = createProject("Save", 6, 6)
        val controller = openEditor(project.guid)
        val activity = controller.get()
        select(activity, Pencil::class.java)
        // Pixel (2, 2) is painted, then saved through the overflow menu; the wait ends only when
        // the saved toast shows.
        stroke(activity.vb.vPaintView, 2f, 2f)
        activity.vb.btnMore.performClick()
        clickPopupItem(R.id.action_save)
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == app.getString(R.string.project_saved) }
        // reloaded() reads the project from its directory, so this checks the file, not the
        // in-memory bitmap.
        assertEquals(Color.RED, reloaded(project).frames[0].layers[0].loadBitmapSync().getPixel(2, 2))

        // This second stroke is not saved explicitly; the back button alone must write it, along
        // with the earlier pixel, while (0, 0) stays transparent.
        stroke(activity.vb.vPaintView, 4f, 4f)
        activity.vb.btnBack.performClick()
        idleUntil { activity.isFinishing }
        val again = reloaded(project).frames[0].layers[0].loadBitmapSync()
        assertEquals(Color.RED, again.getPixel(4, 4))
        assertEquals(Color.RED, again.getPixel(2, 2))
        assertEquals(0, again.getPixel(0, 0))
    }

    @Test
    fun pausingStartsTheServiceWhoseNotificationReopensTheProject() {
        val project = createProject("Pause", 4, 4)
        val controller = openEditor(project.guid)
        // Pausing the editor must start EditorService; Robolectric records the start intent
        // instead of running the service.
        controller.pause()
        val started = shadowOf(app).nextStartedService
        assertEquals(EditorService::class.java.name, started.component!!.className)

        // The service is created and started by hand with that intent; its project is set later,
        // hence the wait on service.project.
        val service = Robolectric.buildService(EditorService::class.java, started).create().startCommand(0, 1).get()
        idleUntil { service.project != null }
        // The last posted notification's content intent carries the guid under the same extra the
        // editor is opened with.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        val reopen = shadowOf(notification.contentIntent).savedIntent
        assertEquals(project.guid, reopen.getStringExtra("PROJECT_DATA_KEY"))

        // Opening the editor from that intent must load the same project.
        val reopened = Robolectric.buildActivity(EditorActivity::class.java, reopen).setup().get()
        idleUntil { reopened.getViewModelOf().projectLive.value != null }
        assertEquals(project.guid, reopened.getViewModelOf().projectLive.value!!.guid)
    }

    /**
     * Builds a new Project from the project's directory, so every check on it reflects what was
     * written to disk.
     */
    private fun reloaded(project: Project): Project = Project(File(project.projectDirPath))
}
