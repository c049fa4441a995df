/*
 * Drives the editor's layers panel with real clicks, popup menus, dialogs and a touch drag, then
 * checks frame 0's layer list, the undo button and what the paint view shows. open builds the
 * project, paints the markers and opens the panel, storing the project, activity and list in
 * lateinit fields that every test reads after calling it. Rows are addressed by layer index, row 0
 * being the bottom layer. The shared pixel (3, 3) tells which visible layer is on top.
 */
package com.sylador.pixelmotion.activity.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.frame.Frame
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.view.LayerBufferView
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.answerDialog
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.createProject
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.findEditText
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleFor
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleUntil
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.layerMenu
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.layerRow
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.openEditor
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.openLayers
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.shownColor
import layers.LayerListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The layers panel on a frame with three layers (two frames for the all-frames choices). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorLayersTest {
    private val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
    /**
     * Set by open, which every test calls first; reading them before that throws.
     */
    private lateinit var project: Project
    private lateinit var activity: EditorActivity
    private lateinit var list: LayerListView

    /** Frame 0 layer i holds colors[i] at (i, 0) and at (3, 3) (so (3, 3) shows the top visible layer). */
    private fun open(name: String, frames: Int = 1) {
        project = createProject(name, 4, 4, frames = frames, layers = 3)
        for (i in 0..2) project.frames[0].layers[i].loadBitmapSync().apply { setPixel(i, 0, colors[i]); setPixel(3, 3, colors[i]) }
        activity = openEditor(project.guid).get()
        list = openLayers(activity)
    }

    /**
     * A getter, so it re-reads frames[0] on every use.
     */
    private val frame: Frame get() = project.frames[0]
    private fun names(f: Frame = frame) = f.layers.map { it.name }

    @Test
    fun addsLayersOnTopAboveAndBelow() {
        open("AddLayers")
        val before = names()
        // The action_button adds a new layer on top at index 3 and selects it, keeping the three
        // old names in order below.
        list.findViewById<View>(R.id.action_button)!!.performClick()
        idleUntil { frame.layers.size == 4 }
        assertEquals(before, names().take(3))
        assertSame(frame.layers[3], frame.selectedLayer)

        // Add above on row 0 inserts at index 1, pushing before[1] to 2; add below then inserts at
        // 0, pushing before[0] to 1, and the new bottom layer is empty at (0, 0).
        layerMenu(list, 0, R.id.layer_menu_add_above)
        idleUntil { frame.layers.size == 5 }
        assertEquals(before[0], frame.layers[0].name)
        assertEquals(before[1], frame.layers[2].name)

        layerMenu(list, 0, R.id.layer_menu_add_below)
        idleUntil { frame.layers.size == 6 }
        assertEquals(before[0], frame.layers[1].name)
        assertEquals(0, frame.layers[0].loadBitmapSync().getPixel(0, 0))

        // One undo removes the layer added below, so the count is 5 and the original bottom is at
        // index 0 again.
        activity.vb.btnUndo.performClick()
        assertEquals(5, frame.layers.size)
        assertEquals(before[0], frame.layers[0].name)
    }

    @Test
    fun addsALayerToThisFrameOrToAllFrames() {
        open("AllFrames", frames = 2)
        // With two frames, adding asks where the layer goes. The negative button adds to frame 0
        // only and the positive one to both, so frame 1 goes from 3 to 4 layers only on the second
        // add.
        list.findViewById<View>(R.id.action_button)!!.performClick()
        answerDialog(AlertDialog.BUTTON_NEGATIVE) // only this frame
        idleUntil { frame.layers.size == 4 }
        assertEquals(3, project.frames[1].layers.size)

        list.findViewById<View>(R.id.action_button)!!.performClick()
        answerDialog(AlertDialog.BUTTON_POSITIVE) // every frame
        idleUntil { frame.layers.size == 5 }
        assertEquals(4, project.frames[1].layers.size)
    }

    @Test
    fun renamesDuplicatesMergesAndDeletes() {
        open("Edit")
        layerMenu(list, 1, R.id.layer_menu_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView).setText("Sky")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { frame.layers[1].name == "Sky" }

        val sky = frame.layers[1]
        layerMenu(list, 1, R.id.layer_menu_duplicate)
        idleUntil { frame.layers.size == 4 }
        // the copy goes in at the layer's place, under it, and is selected
        val copy = frame.layers[1]
        assertNotSame(sky, copy)
        assertSame(sky, frame.layers[2])
        assertSame(copy, frame.selectedLayer)
        assertTrue(copy.name.startsWith("Sky"))
        assertEquals(Color.GREEN, copy.loadBitmapSync().getPixel(1, 0))

        // merge Sky down into its copy: one layer fewer, the copy keeps the pixels
        layerMenu(list, 2, R.id.layer_menu_merge)
        idleUntil { frame.layers.size == 3 }
        assertSame(copy, frame.layers[1])
        assertEquals(Color.GREEN, EditorTestSupport.pixel(project, 1, 0, layer = 1, frame = 0))
        // merge the top layer (blue) down into the copy
        layerMenu(list, 2, R.id.layer_menu_merge)
        idleUntil { frame.layers.size == 2 }
        assertEquals(Color.BLUE, EditorTestSupport.pixel(project, 2, 0, layer = 1, frame = 0))
        // Undo brings back three layers and takes the merged blue pixel out of layer 1 again.
        activity.vb.btnUndo.performClick()
        assertEquals(3, frame.layers.size)
        assertEquals(0, EditorTestSupport.pixel(project, 2, 0, layer = 1, frame = 0))

        val bottom = frame.layers[0]
        // Deleting row 0 removes the red bottom layer; the copy drops to index 0 and becomes
        // selected, and undo puts the same red object back at 0.
        layerMenu(list, 0, R.id.layer_menu_delete)
        idleUntil { frame.layers.size == 2 }
        assertFalse(frame.layers.contains(bottom))
        assertSame(copy, frame.layers[0])
        assertSame(copy, frame.selectedLayer)
        activity.vb.btnUndo.performClick()
        assertSame(bottom, frame.layers[0])
    }

    @Test
    fun mergeIsOffForTheBottomLayerAndDeleteForTheLastOne() {
        open("Rules")
        // delete_button opens the row's popup menu; on row 0, the bottom layer, merge is disabled
        // because nothing lies below it.
        layerRow(list, 0).findViewById<View>(R.id.delete_button)!!.performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()!!.menu
        assertFalse(menu.findItem(R.id.layer_menu_merge).isEnabled)
        assertTrue(menu.findItem(R.id.layer_menu_delete).isEnabled)
        assertEquals(activity.getString(R.string.layer_menu_duplicate), menu.findItem(R.id.layer_menu_duplicate).title)
        // Deleting row 0 twice leaves one layer, and for that last layer delete must be disabled.
        for (left in 2 downTo 1) { layerMenu(list, 0, R.id.layer_menu_delete); idleUntil { frame.layers.size == left } }
        layerRow(list, 0).findViewById<View>(R.id.delete_button)!!.performClick()
        assertFalse(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()!!.menu.findItem(R.id.layer_menu_delete).isEnabled)
    }

    @Test
    fun aRowThumbnailFollowsANewSize() {
        open("ThumbSize")
        val view = layerRow(list, 0).findViewById<LayerBufferView>(R.id.buffer_view)!!
        // Drawing once at the laid-out size comes first, so the next draw follows a change of
        // size. The far corner of the doubled view must then show the layer's own (3, 3) pixel,
        // red for row 0.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        val size = view.width * 2
        view.layout(0, 0, size, size)
        val shown = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertEquals(view.layer!!.loadBitmapSync().getPixel(3, 3), shown.getPixel(size - 1, size - 1))
    }

    @Test
    fun hidesAndLinksLayers() {
        open("Hide", frames = 2)
        val view = activity.vb.vPaintView
        // All three layers cover (3, 3), so blue, the top one, shows while all are visible.
        assertEquals(Color.BLUE, shownColor(view, 3f, 3f))
        // move_up_button toggles hiding of the row's layer; the layer starts linked here, so frame
        // 1's layer 2 hides too.
        layerRow(list, 2).findViewById<View>(R.id.move_up_button)!!.performClick()
        idleUntil { frame.layers[2].isHidden }
        idleFor(20)
        assertEquals("the top layer is hidden", Color.GREEN, shownColor(view, 3f, 3f))
        assertTrue("a linked layer hides in every frame", project.frames[1].layers[2].isHidden)
        activity.vb.btnUndo.performClick()
        // Undo shows the layer again in both frames, which the last assertion of this test relies
        // on.
        assertFalse(frame.layers[2].isHidden)

        // move_down_button turns the link off, after which hiding affects frame 0 only.
        layerRow(list, 2).findViewById<View>(R.id.move_down_button)!!.performClick()
        idleUntil { !frame.layers[2].isLinked }
        layerRow(list, 2).findViewById<View>(R.id.move_up_button)!!.performClick()
        idleUntil { frame.layers[2].isHidden }
        assertFalse("an unlinked layer hides in its own frame only", project.frames[1].layers[2].isHidden)
    }

    @Test
    fun reordersByDrag() {
        open("Drag")
        val view = activity.vb.vPaintView
        val blue = frame.layers[2]
        val rv = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)!!
        val from = layerRow(list, 2)
        // to the middle row: further would reach the list's edge, where the drag auto-scrolls
        val to = layerRow(list, 1)
        // loc gives a view's centre in the recycler view's own coordinates, the space its touch
        // events use.
        fun loc(v: View): FloatArray {
            val a = IntArray(2); v.getLocationInWindow(a); val b = IntArray(2); rv.getLocationInWindow(b)
            return floatArrayOf((a[0] - b[0] + v.width / 2).toFloat(), (a[1] - b[1] + v.height / 2).toFloat())
        }
        val start = loc(from); val end = loc(to)
        val t = android.os.SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, start[0], start[1], 0))
        idleFor(700) // long press starts the drag
        // There are 20 moves of 50 ms each, after the 700 ms long press. The first 10 go evenly
        // from row 2's centre to 12 px past row 1's, and the last 10 hold there before the
        // release.
        for (k in 1..20) {
            val y = start[1] + (end[1] + 12 - start[1]) * minOf(k, 10) / 10
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700 + k * 50L, android.view.MotionEvent.ACTION_MOVE, start[0], y, 0))
            idleFor(50)
        }
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1800, android.view.MotionEvent.ACTION_UP, end[0], end[1], 0))
        idleFor(500)
        idleUntil { frame.layers[1] === blue }
        // Blue now lies at index 1 with green on top, so (3, 3) shows green; undo puts the same
        // blue layer back at 2.
        assertEquals("blue now lies under green", Color.GREEN, shownColor(view, 3f, 3f))
        activity.vb.btnUndo.performClick()
        assertSame(blue, frame.layers[2])
    }

}
