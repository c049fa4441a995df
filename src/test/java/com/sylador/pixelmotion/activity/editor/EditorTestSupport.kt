/*
 * Shared helpers for the editor tests, all driven by Robolectric's main looper. Projects are made
 * through the app's ProjectStorage from ServiceLocator, and the editor is opened with the same
 * intent extra the project list uses. openEditor() waits until both the view model and the paint
 * view hold the project. Canvas input goes through screenPoint(), which maps project pixels to
 * view coordinates for the fitted, centred view, and pixel() reads results back from the layers.
 * Most other helpers click a view or popup item and then idle the looper, so posted work has run
 * before the caller checks anything.
 */
package com.sylador.pixelmotion.activity.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import com.sylador.pixelmotion.R
import layers.LayerListView
import org.robolectric.shadows.ShadowDialog
import app.di.ServiceLocator
import app.frame.Project
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.singleton.ProjectStorage
import com.sylador.pixelmotion.view.paintview.PaintView
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Shared steps of the editor tests: make a project, open it in the editor, touch the canvas. */
object EditorTestSupport {
    /**
     * A getter, so PMApp.getInstance() is asked again on each use.
     */
    val app: PMApp get() = PMApp.getInstance()

    val storage: ProjectStorage get() = ServiceLocator.get(ProjectStorage::class, app)

    /**
     * A saved project of [frames] frames with [layers] layers each (named "Layer 1"...), every
     * layer blank, made through the program's own storage as the project list does.
     */
    fun createProject(name: String, width: Int, height: Int, frames: Int = 1, layers: Int = 1): Project = runBlocking {
        val project = storage.createProject(name, width, height, 0)
        // The first frame is created before the extra layers are added to it; later frames come
        // afterwards, and the tests expect them to have the same layer list.
        val first = project.createFrame(0, null)
        repeat(layers - 1) { first.layers.add(project.createLayer(first)) }
        // Selects the bottom layer, so pixel() reads layer 0 by default.
        first.selectedIndex = 0
        for (i in 1 until frames) project.createFrame(i, null)
        // Saved before returning, so a reload from the project directory sees the same frames and
        // layers.
        project.save()
        project
    }

    /** Runs the main looper (and lets background work finish) until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The deadline is wall-clock time. Each pass runs the main looper's due tasks, checks
        // [done], then sleeps 10 ms so work on other threads can progress. A condition met on the
        // last pass still passes because it is checked before the timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** Lets animations and posted work run for [ms] of main-looper time. */
    fun idleFor(ms: Long) {
        // Advances the looper's clock by [ms] and runs everything due up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Opens the editor as the project list does (extra PROJECT_DATA_KEY = guid), loaded. */
    fun openEditor(guid: String): ActivityController<EditorActivity> {
        val intent = Intent(app, EditorActivity::class.java).putExtra("PROJECT_DATA_KEY", guid)
        val controller = Robolectric.buildActivity(EditorActivity::class.java, intent).setup()
        val activity = controller.get()
        // Both the view model's live project and the paint view's project must be set; the extra
        // 600 ms lets delayed work settle before a test touches the view.
        idleUntil { activity.getViewModelOf().projectLive.value != null && activity.vb.vPaintView.project != null }
        idleFor(600)
        return controller
    }

    /** Screen position of the centre of project pixel (x, y) in the paint view (fitted, centred). */
    fun screenPoint(view: PaintView, x: Float, y: Float): FloatArray {
        val p = view.project!!
        // Offset from the picture's centre times the view scale, plus the view's centre; e.g. a
        // 6-wide project in a 600-wide view at scale 100 puts pixel x 0 at (0 + 0.5 - 3) * 100 +
        // 300 = 50. Any pan or zoom off the fitted view is not taken into account.
        return floatArrayOf(
            (x + 0.5f - p.width / 2f) * view.scale + view.width / 2f,
            (y + 0.5f - p.height / 2f) * view.scale + view.height / 2f
        )
    }

    /** A one-finger stroke through the given project pixels (x0, y0, x1, y1, ...). */
    fun stroke(view: PaintView, vararg pixels: Float, buttonState: Int = 0) {
        val t = SystemClock.uptimeMillis()
        // Values come in (x, y) pairs; an odd trailing value makes chunked(2) yield a one-element
        // chunk, and it[1] then fails.
        val points = pixels.toList().chunked(2).map { screenPoint(view, it[0], it[1]) }
        fun event(action: Int, pt: FloatArray, dt: Long): MotionEvent {
            // A non-zero buttonState switches the tool type to mouse.
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = if (buttonState != 0) MotionEvent.TOOL_TYPE_MOUSE else MotionEvent.TOOL_TYPE_FINGER })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { x = pt[0]; y = pt[1]; pressure = 1f; size = 1f })
            return MotionEvent.obtain(t, t + dt, action, 1, props, coords, 0, buttonState, 1f, 1f, 0, 0, 0, 0)
        }
        // DOWN at the first point, MOVE at each later one 10 ms apart, UP at the last; a single
        // pixel gives DOWN and UP at the same spot.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, points.first(), 0))
        points.drop(1).forEachIndexed { i, pt -> view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, pt, 10L * (i + 1))) }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, points.last(), 10L * points.size))
        // Runs posted work so the stroke's effects are in place before the caller reads pixels.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The pixel of the current frame's layer [layer] as painted now (work bitmap, else base). */
    fun pixel(project: Project, x: Int, y: Int, layer: Int = project.currentFrame!!.selectedIndex, frame: Int = project.currentFrameIndex): Int =
        project.frames[frame].layers[layer].let { (it.getDisplayBitmap() ?: it.loadBitmapSync()).getPixel(x, y) }

    /** Picks [itemId] in the popup menu shown last (overflow, frame and layer menus). */
    fun clickPopupItem(itemId: Int) {
        // The `!!` fails when no popup or no such item exists, and a disabled item fails check()
        // with IllegalStateException.
        val popup = ShadowPopupMenu.getLatestPopupMenu()!!
        val item = popup.menu.findItem(itemId)!!
        check(item.isEnabled) { "menu item disabled" }
        // Calls the menu's click listener directly instead of clicking a view, then idles so work
        // posted by the handler runs.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The frame strip's list (the RecyclerView merged into FramePanel), laid out. */
    fun frameStrip(activity: EditorActivity): RecyclerView {
        idleFor(50)
        // Assumes the strip's RecyclerView is the panel's first child.
        return activity.vb.framePanel.getChildAt(0) as RecyclerView
    }

    /** Clicks item [position] of the frame strip (a frame, or the "add" item after the last). */
    fun clickFrameItem(activity: EditorActivity, position: Int) {
        // Null when the position has no laid-out holder, e.g. an item scrolled out of view; that
        // is reported as an AssertionError.
        val holder = frameStrip(activity).findViewHolderForAdapterPosition(position)
            ?: throw AssertionError("no strip item $position")
        holder.itemView.performClick()
        idleFor(50)
    }

    /** Opens the layers panel with btnLayers and returns its list view, laid out. */
    fun openLayers(activity: EditorActivity): LayerListView {
        activity.vb.btnLayers.performClick()
        // After 400 ms the wait is for the settings container to hold exactly one child, which is
        // then cast to the layer list.
        idleFor(400)
        val container = activity.findViewById<ScrollView>(R.id.settings_horizontal_container)!!
        idleUntil { container.childCount == 1 }
        idleFor(50)
        return container.getChildAt(0) as LayerListView
    }

    /** The row of layer [index] in the layers panel. */
    fun layerRow(list: LayerListView, index: Int): View {
        idleFor(50)
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)!!
        return rv.findViewHolderForAdapterPosition(index)?.itemView ?: throw AssertionError("no layer row $index")
    }

    /** Opens the menu of layer [index] and picks [itemId]. */
    fun layerMenu(list: LayerListView, index: Int, itemId: Int) {
        // The row's delete_button is what this helper clicks to bring up the layer's popup menu.
        layerRow(list, index).findViewById<View>(R.id.delete_button)!!.performClick()
        clickPopupItem(itemId)
    }

    /** Clicks the dialog button [which] (AlertDialog.BUTTON_*) of the dialog shown last. */
    fun answerDialog(which: Int) {
        // Expects an appcompat AlertDialog; any other dialog fails the cast.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(which).performClick()
        idleFor(50)
    }

    /** The first EditText in [view]'s tree (the text field of an editor dialog). */
    fun findEditText(view: View): android.widget.EditText = findView(view) { it is android.widget.EditText } as android.widget.EditText

    /** Whether a TextView in [view]'s tree shows exactly [text]. */
    fun showsText(view: View, text: String): Boolean = findView(view) { it is android.widget.TextView && it.text.toString() == text } != null

    /**
     * Depth-first, parent before children, first match wins; findEditText throws when nothing
     * matches, because null is cast to EditText.
     */
    private fun findView(v: View, match: (View) -> Boolean): View? = when {
        match(v) -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findView(v.getChildAt(it), match) }
        else -> null
    }

    /** The paint view drawn now; the colour on screen of project pixel (x, y). */
    fun shownColor(view: PaintView, x: Float, y: Float): Int {
        // Renders the whole view and reads the screen pixel under project pixel (x, y), using the
        // same fitted mapping as screenPoint().
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val p = screenPoint(view, x, y)
        return bitmap.getPixel(p[0].toInt(), p[1].toInt())
    }

    /** Draws the activity window into a PNG under target/ and returns the bitmap. */
    fun screenshot(view: View, name: String): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The directory is relative to the working directory and made on demand; a file of the
        // same name is overwritten.
        val dir = File("target/screenshots").apply { mkdirs() }
        FileOutputStream(File(dir, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
