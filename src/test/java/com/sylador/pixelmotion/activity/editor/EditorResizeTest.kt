/*
 * Checks the editor's resize command on a 4x4 project of two frames with two layers, each layer
 * marked by one red pixel whose place depends on the frame and layer. resize() opens the overflow
 * menu, fills the ResizeDialog and optionally drags the old picture inside the dialog's sizing
 * view. It then presses OK and waits until the project reports the new size. Pixels are read per
 * frame and layer to see that every bitmap was moved, cropped or scaled alike, and one test also
 * saves and reloads.
 */
package com.sylador.pixelmotion.activity.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.clickPopupItem
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.createProject
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleUntil
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.openEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import resize.ResizeDialog
import java.io.File

/** The editor menu's resize over every frame and layer, kept through save and reload. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorResizeTest {
    private lateinit var project: Project
    private lateinit var activity: EditorActivity

    /** 4x4, two frames of two layers; frame f layer l has a red pixel at (f + l, 1). */
    private fun open(name: String) {
        project = createProject(name, 4, 4, frames = 2, layers = 2)
        // Markers: frame 0 layer 0 at (0, 1), frame 0 layer 1 and frame 1 layer 0 at (1, 1), frame
        // 1 layer 1 at (2, 1).
        for (f in 0..1) for (l in 0..1) project.frames[f].layers[l].loadBitmapSync().setPixel(f + l, 1, Color.RED)
        activity = openEditor(project.guid).get()
    }

    /** Resizes through the menu and the dialog; [drag] = old picture's offset in new pixels. */
    private fun resize(w: Int, h: Int, scale: Boolean = false, filter: Boolean = false, drag: Pair<Int, Int>? = null) {
        activity.vb.btnMore.performClick()
        clickPopupItem(R.id.action_resize)
        val dialog = ShadowDialog.getLatestDialog() as ResizeDialog
        dialog.vb.widthEditText.setText(w.toString())
        dialog.vb.heightEditText.setText(h.toString())
        // The width check box carries the scale flag and the height check box the filter flag.
        dialog.vb.widthCheckBox.isChecked = scale
        dialog.vb.heightCheckBox.isChecked = filter
        if (drag != null) {
            val view = dialog.vb.canvasSizingView
            // The sizing view is drawn once into a throwaway bitmap before the drag is sent.
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            // The drag is given in new-project pixels and view.scale turns it into screen units;
            // e.g. drag 2 at scale 10 moves the finger from x 10 to 30.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10f + drag.first * view.scale, 10f + drag.second * view.scale, 0))
        }
        dialog.vb.okButton.performClick()
        // The wait is on the project's own width and height.
        idleUntil { project.width == w && project.height == h }
    }

    /**
     * Reads the layer as painted now: the display bitmap when there is one, else the loaded base.
     */
    private fun at(f: Int, l: Int, x: Int, y: Int) = project.frames[f].layers[l].let { (it.getDisplayBitmap() ?: it.loadBitmapSync()).getPixel(x, y) }

    @Test
    fun growsWithAnAnchorInEveryFrameAndLayer() {
        open("Grow")
        // Growing to 7x6 with the old picture offset by (2, 1): a marker at (f + l, 1) must end up
        // at (f + l + 2, 2), and its old spot must be empty.
        resize(7, 6, drag = 2 to 1)
        for (f in 0..1) for (l in 0..1) {
            assertEquals(7, at(f, l, 0, 0).let { project.frames[f].layers[l].loadBitmapSync().width })
            assertEquals("frame $f layer $l moved by (2, 1)", Color.RED, at(f, l, f + l + 2, 2))
            assertEquals(0, at(f, l, f + l, 1))
        }
        activity.vb.btnMore.performClick()
        clickPopupItem(R.id.action_save)
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == activity.getString(R.string.project_saved) }
        val reloaded = Project(File(project.projectDirPath))
        assertEquals(7, reloaded.width)
        // Frame 1 layer 1's marker went from (2, 1) to (4, 2) and survives save and reload.
        assertEquals(Color.RED, reloaded.frames[1].layers[1].loadBitmapSync().getPixel(4, 2))
    }

    @Test
    fun shrinksFromTheTopLeftCorner() {
        open("Shrink")
        // Without a drag the top-left corner is kept: markers at x 0 and 1 stay inside the 2x2
        // result, while frame 1 layer 1's marker at x 2 falls outside.
        resize(2, 2)
        assertEquals(Color.RED, at(0, 0, 0, 1))
        assertEquals(Color.RED, at(0, 1, 1, 1))
        assertEquals(2, project.frames[1].layers[1].loadBitmapSync().width)
    }

    @Test
    fun aZeroSizeIsRefused() {
        open("Zero")
        activity.vb.btnMore.performClick()
        clickPopupItem(R.id.action_resize)
        val dialog = ShadowDialog.getLatestDialog() as ResizeDialog
        // Only the width is set to 0; the height keeps its value.
        dialog.vb.widthEditText.setText("0")
        dialog.vb.okButton.performClick()
        EditorTestSupport.idleFor(50)
        // The dialog must stay open with the size error toast, and the project keeps width 4.
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.new_gif_config_dlg_wrong_frame_size3_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(4, project.width)
    }

    @Test
    fun scalesTheContentWithAndWithoutFilter() {
        open("Scale")
        // Scaling 4x4 to 8x8 doubles each pixel: frame 0 layer 0's marker at (0, 1) becomes the
        // block (0..1, 2..3), and (2, 2) beside it stays empty.
        resize(8, 8, scale = true)
        for (p in listOf(0 to 2, 1 to 2, 0 to 3, 1 to 3)) assertEquals(Color.RED, at(0, 0, p.first, p.second))
        assertEquals(0, at(0, 0, 2, 2))

        resize(16, 16, scale = true, filter = true)
        // Scaling again to 16x16 with the filter turns that block into (0..3, 4..7); (4, 5) sits
        // just right of it, so filtering must give it an alpha strictly between 0 and 255.
        val edge = at(0, 0, 4, 5)
        assertTrue("the filter blends the edge: ${Integer.toHexString(edge)}", Color.alpha(edge) in 1..254)
    }
}
