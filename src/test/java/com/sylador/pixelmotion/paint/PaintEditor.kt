/*
 * Test harness that opens an EditorActivity on a newly created blank project and drives it the way
 * a user would. Touches are given in project coordinates and mapped onto PaintView. Tools are
 * chosen through their strip buttons, panels are closed with their last control, and every action
 * ends with idle. activity, paintView and project are getters, so each read follows the
 * controller's current activity and the view's current project. foregroundColor reads and writes
 * the value held on the PaintPerformer companion, then tells the paint view.
 */
package com.sylador.pixelmotion.paint

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.frame.Project
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.activity.editor.EditorTestSupport
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.PaintPerformersRepository
import com.sylador.pixelmotion.model.paint.performer.Selection
import com.sylador.pixelmotion.view.paintview.PaintView
import org.robolectric.android.controller.ActivityController

/**
 * The editor opened on a new blank project (EditorTestSupport, as the project list opens it),
 * driven through touches on PaintView in project coordinates, the tool strip and the panels.
 */
class PaintEditor(width: Int, height: Int) {
    /**
     * Constructing the object creates a project named "paint" and opens the editor on it straight
     * away.
     */
    val controller: ActivityController<EditorActivity> =
        EditorTestSupport.openEditor(EditorTestSupport.createProject("paint", width, height).guid)
    val activity: EditorActivity get() = controller.get()
    val paintView: PaintView get() = activity.vb.vPaintView
    val project: Project get() = paintView.project!!
    private val repository: PaintPerformersRepository get() = PMApp.getInstance().paintPerformersRepository

    fun idle() = EditorTestSupport.idleFor(500)

    /** One finger through the points (project coordinates): down, moves, up. */
    fun drag(vararg points: Pair<Float, Float>) {
        // All events share one timestamp as both their down time and their event time.
        val time = SystemClock.uptimeMillis()
        // A point's offset from the project centre is multiplied by paintView.scale and added to
        // the view centre, which assumes the project is centred in the view. On a 12-wide project,
        // x 6 lands on the view centre, and x 0.5 lands 5.5 × scale to its left.
        fun event(action: Int, p: Pair<Float, Float>) = MotionEvent.obtain(time, time, action,
            paintView.width / 2f + (p.first - project.width / 2f) * paintView.scale,
            paintView.height / 2f + (p.second - project.height / 2f) * paintView.scale, 0)
        paintView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, points[0]))
        for (p in points.drop(1)) paintView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, p))
        // UP repeats the last point, so a single point becomes a down followed by an up, which is
        // how tap works.
        paintView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, points.last()))
        idle()
    }

    fun tap(x: Float, y: Float) = drag(x to y)

    fun pixel(x: Int, y: Int): Int = EditorTestSupport.pixel(project, x, y)

    /** Clicks the tool's button in the tool strip. */
    fun <T : PaintPerformer> choose(type: Class<T>): T {
        // The cast checks that the repository's instance is of the requested type.
        val performer = type.cast(repository.getPaintPerformer(type))!!
        performer.panelButton!!.performClick()
        idle()
        return performer
    }

    /** A second click on the chosen tool's button opens its settings panel. */
    fun openSettings(performer: PaintPerformer) {
        performer.panelButton!!.performClick()
        idle()
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    var foregroundColor: Int
        get() = with(PaintPerformer.Companion) { foregroundColor }
        set(value) {
            with(PaintPerformer.Companion) { foregroundColor = value }
            // Notifying the view makes the new colour take effect right away.
            paintView.onForegroundColorChanged()
        }

    /** A red stroke at (2..4, 2) with a rectangle selection (1,1)-(6,4) around it, applied. */
    fun redStrokeInRectSelection() {
        foregroundColor = Color.RED
        drag(2.5f to 2.5f, 4.5f to 2.5f)
        // RECT is set after the tool is chosen, so the next drag draws a rectangular selection
        // from (1, 1) to (6, 4).
        choose(Selection::class.java).mode = Selection.Mode.RECT
        drag(1f to 1f, 6f to 4f)
        closeActionPanel()
    }

    /** Presses the close control (last in the row) of the action panel on top: it commits. */
    fun closeActionPanel() {
        // The top of the stack is the panel currently shown, and the last child of its row is the
        // close control.
        val row = activity.vb.actionModesView.actionModesStack.peek().first as ViewGroup
        row.getChildAt(row.childCount - 1).performClick()
        idle()
    }

    /** Leaves the editor (onPause saves the tool settings) and reads the settings back anew. */
    fun restartedRepository(): PaintPerformersRepository {
        // Pausing runs onPause, which saves the tool settings. A new repository built on the same
        // preferences then shows what was actually stored.
        controller.pause()
        return PaintPerformersRepository(PMApp.getInstance().config.getPreferences("raster_editor_prefs"))
    }

    /**
     * The search is depth first, checks the root itself and returns the first match, or null if
     * none is found.
     */
    fun <T : View> findIn(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) findIn(root.getChildAt(i), type)?.let { return it }
        return null
    }
}
