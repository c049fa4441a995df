/*
 * Exercises the editor's frame strip through real clicks, popup items, dialogs and touch drags
 * under Robolectric, then checks the Project model and what the paint view shows. Every test
 * builds its project with threeFrames, whose marker pixels tell which frame is where after copies,
 * deletions and moves. It then opens the project with editor, which waits until the strip has
 * loaded. Asynchronous changes are awaited with idleUntil on the model, and undo and redo go
 * through the same buttons a user presses.
 */
package com.sylador.pixelmotion.activity.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import app.frame.Frame
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.view.FrameBufferView
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.clickFrameItem
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.clickPopupItem
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.createProject
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.findEditText
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.frameStrip
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleFor
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleUntil
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.openEditor
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.shownColor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The frame strip, its menus, playback and onion skin, on a project of three frames. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorFramesTest {
    private val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)

    /** Three 4x4 frames; frame i has colors[i] at pixel (i, 0). */
    private fun threeFrames(name: String): Project {
        val project = createProject(name, 4, 4, frames = 3)
        for (i in 0..2) project.frames[i].layers[0].loadBitmapSync().setPixel(i, 0, colors[i])
        return project
    }

    private fun editor(project: Project): EditorActivity {
        val activity = openEditor(project.guid).get()
        // The strip holds one item per frame plus a trailing add item, so for three frames the
        // wait ends at four items; reaching that count means the project has loaded before any
        // click.
        idleUntil { (frameStrip(activity).adapter?.itemCount ?: 0) == project.frames.size + 1 }
        return activity
    }

    @Test
    fun stripShowsEveryFrameAndAClickSelectsOne() {
        val project = threeFrames("Strip")
        val activity = editor(project)
        assertEquals(4, frameStrip(activity).adapter!!.itemCount)
        clickFrameItem(activity, 2)
        idleUntil { project.currentFrameIndex == 2 }
        assertSame(project.frames[2], activity.getViewModelOf().selectedFrame.value)
        assertEquals(Color.BLUE, EditorTestSupport.pixel(project, 2, 0))
    }

    @Test
    fun reopeningHighlightsTheSavedCurrentFrame() {
        val saved = threeFrames("Reopen")
        saved.currentFrameIndex = 2
        runBlocking { saved.save() }
        val activity = editor(saved)
        // The editor loads its own Project from storage, so the restored state is read from the
        // paint view's project rather than from saved.
        val project = activity.vb.vPaintView.project!!
        assertEquals(2, project.currentFrameIndex)
        assertSame(project.frames[2], activity.vb.framePanel.adapter!!.selectedFrame)
        clickFrameItem(activity, 0)
        idleUntil { project.currentFrameIndex == 0 }
    }

    @Test
    fun addItemAddsAnEmptyFrameOrACopyOfTheLast() {
        val project = threeFrames("Add")
        val activity = editor(project)
        val last = project.frames[2]
        // Position 3 is the add item for three frames; in its menu action_duplicate appends a copy
        // of the last frame, which keeps the blue marker at (2, 0).
        clickFrameItem(activity, 3)
        clickPopupItem(R.id.action_duplicate)
        idleUntil { project.frames.size == 4 }
        assertNotSame(last, project.frames[3])
        assertEquals("a copy of the last frame", Color.BLUE, project.frames[3].layers[0].loadBitmapSync().getPixel(2, 0))

        // With four frames the add item has moved to position 4; action_move there appends an
        // empty frame, transparent 0 at (2, 0), and selects it.
        clickFrameItem(activity, 4)
        clickPopupItem(R.id.action_move)
        idleUntil { project.frames.size == 5 }
        assertEquals("a new empty frame", 0, project.frames[4].layers[0].loadBitmapSync().getPixel(2, 0))
        assertSame(project.frames[4], project.currentFrame)

        // Two undos remove both added frames, going from 5 back to 3, and the single redo is
        // checked at once, without idleUntil.
        activity.vb.btnUndo.performClick()
        activity.vb.btnUndo.performClick()
        idleUntil { project.frames.size == 3 }
        activity.vb.btnRedo.performClick()
        assertEquals(4, project.frames.size)
    }

    @Test
    fun theAddItemWithoutAProjectOpensItsMenu() {
        // The guid matches no saved project, so the editor finishes by itself; the steps after
        // that open the add item's menu on an empty strip, and with no assertions the test passes
        // as long as none of them throws.
        val activity = org.robolectric.Robolectric.buildActivity(EditorActivity::class.java,
            android.content.Intent(EditorTestSupport.app, EditorActivity::class.java).putExtra("PROJECT_DATA_KEY", "no-such-guid")).setup().get()
        idleUntil { activity.isFinishing }
        activity.vb.btnFrames.performClick()
        clickFrameItem(activity, 0)
        clickPopupItem(R.id.action_move)
    }

    @Test
    fun aThumbnailFollowsANewSize() {
        val activity = editor(threeFrames("ThumbSize"))
        val view = frameStrip(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<FrameBufferView>(R.id.frameBufferView)!!
        // A first draw at the laid-out size comes before the relayout, so the second draw happens
        // after the view's size has changed and is read at the new far corner (w - 1, h - 1).
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        val (w, h) = view.width * 2 to view.height * 2
        view.layout(0, 0, w, h)
        val shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertEquals(Color.rgb(0x77, 0x77, 0x77), shown.getPixel(w - 1, h - 1))
    }

    @Test
    fun frameMenuDuplicatesCopiesSetsDelayAndDeletes() {
        val project = threeFrames("Menu")
        val activity = editor(project)
        val first = project.frames[0]
        // a click on the selected frame opens its menu
        clickFrameItem(activity, 0)
        clickPopupItem(R.id.action_insert_frame)
        // action_insert_frame puts a copy right after the frame, so the copy sits at 1 with red at
        // (0, 0) and the green frame shifts from 1 to 2.
        idleUntil { project.frames.size == 4 }
        assertNotSame(first, project.frames[1])
        assertEquals(Color.RED, project.frames[1].layers[0].loadBitmapSync().getPixel(0, 0))
        assertEquals(Color.GREEN, project.frames[2].layers[0].loadBitmapSync().getPixel(1, 0))

        clickFrameItem(activity, project.currentFrameIndex)
        clickPopupItem(R.id.action_copy_frame_to_clipboard)
        assertTrue(project.hasClipboardData())
        assertEquals(Color.RED, project.clipboardData!!.bitmap.getPixel(0, 0))
        // The clipboard holds the whole frame, so its bounds are 4 wide, the project width.
        assertEquals(4f, project.clipboardData!!.bounds.width())

        val current = project.currentFrame!!
        clickFrameItem(activity, project.currentFrameIndex)
        clickPopupItem(R.id.action_frame_set_value)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The delay dialog starts with the project's default; 120 then becomes the frame's own
        // delay, and undo sets it back to 0, the value of a frame with no delay of its own.
        assertEquals(project.frameDelay.toString(), findEditText(dialog.window!!.decorView).text.toString())
        findEditText(dialog.window!!.decorView).setText("120")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { current.delay == 120 }
        assertEquals(120, project.getFrameDelayAt(project.frames.indexOf(current)))
        activity.vb.btnUndo.performClick()
        assertEquals(0, current.delay)

        val toDelete = project.frames[2]
        clickFrameItem(activity, 2)
        // The first click only selects frame 2 and the second, now on the selected frame, opens
        // its menu, so the wait between them is needed.
        idleUntil { project.currentFrame === toDelete }
        clickFrameItem(activity, 2)
        clickPopupItem(R.id.action_delete_frame)
        idleUntil { project.frames.size == 3 }
        assertTrue(toDelete !in project.frames)
        // After index 2 is deleted the selection goes to the frame before it, now at 1, and undo
        // puts the same object back at 2.
        assertSame(project.frames[1], project.currentFrame)
        activity.vb.btnUndo.performClick()
        assertSame(toDelete, project.frames[2])
    }

    @Test
    fun defaultDelayDialogShowsAndSetsTheDelayInMs() {
        val project = threeFrames("Delay")
        val activity = editor(project)
        fun openDialog(): AlertDialog {
            activity.vb.btnMore.performClick()
            clickPopupItem(R.id.action_frames_count)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        var dialog = openDialog()
        assertEquals("500", findEditText(dialog.window!!.decorView).text.toString())
        // A delay of 0 is refused: the error toast appears and frameDelay keeps 500.
        findEditText(dialog.window!!.decorView).setText("0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(50)
        assertEquals(activity.getString(R.string.error_wrong_int_value), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(500, project.frameDelay)

        dialog = openDialog()
        findEditText(dialog.window!!.decorView).setText("250")
        // The dialog also shows the rate for the typed delay: 1000 ms divided by 250 ms gives the
        // 4 passed to prompt_fps.
        assertTrue(EditorTestSupport.showsText(dialog.window!!.decorView, activity.getString(R.string.prompt_fps, 4)))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { project.frameDelay == 250 }
        // Frame 2 has no delay of its own, so it reports the new default of 250.
        assertEquals(250, project.getFrameDelayAt(2))
    }

    @Test
    fun deletingTheFirstFrameSelectsTheNextOne() {
        val project = threeFrames("DeleteFirst")
        val activity = editor(project)
        val second = project.frames[1]
        // Frame 0 is selected on open, so one click opens its menu; deleting it moves the
        // selection to the next frame, now at index 0, in the model and the ViewModel alike.
        clickFrameItem(activity, 0)
        clickPopupItem(R.id.action_delete_frame)
        idleUntil { project.frames.size == 2 }
        assertSame(second, project.frames[0])
        assertSame(second, project.currentFrame)
        assertSame(second, activity.getViewModelOf().selectedFrame.value)
    }

    @Test
    fun draggingAFrameMovesIt() {
        val project = threeFrames("Move")
        val activity = editor(project)
        val first = project.frames[0]
        val rv = frameStrip(activity)
        // x(p) is the horizontal centre of strip item p in the strip's own coordinates.
        fun x(p: Int) = rv.findViewHolderForAdapterPosition(p)!!.itemView.let { it.left + it.width / 2f }
        val (start, end, y, t) = listOf(x(0), x(2), rv.height / 2f, android.os.SystemClock.uptimeMillis().toFloat())
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t.toLong(), t.toLong(), android.view.MotionEvent.ACTION_DOWN, start, y, 0))
        idleFor(700) // long press starts the drag
        for (k in 1..20) {
            // The moves run in 20 steps of 50 ms. The first 10 go evenly from item 0's centre to
            // 12 px past item 2's centre, so step 5 is halfway. The last 10 hold there so the drag
            // settles before the release.
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t.toLong(), t.toLong() + 700 + k * 50L, android.view.MotionEvent.ACTION_MOVE, start + (end + 12 - start) * minOf(k, 10) / 10, y, 0))
            idleFor(50)
        }
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t.toLong(), t.toLong() + 1800, android.view.MotionEvent.ACTION_UP, end, y, 0))
        idleFor(500)
        // The drop is awaited on the model: the first frame ends at index 2 and the others shift
        // left, green to 0 and blue to 1.
        idleUntil { project.frames[2] === first }
        idleFor(50)
        val title = frameStrip(activity).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.captionText)!!
        assertEquals("the moved frame is no longer highlighted", activity.getColor(R.color.green), (title.background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(listOf(Color.GREEN, Color.BLUE), listOf(pixelOf(project.frames[0], 1), pixelOf(project.frames[1], 2)))
        assertSame(first, project.currentFrame)
    }

    @Test
    fun playbackStepsThroughTheFramesAtTheirDelays() {
        val project = threeFrames("Play")
        // Frames 0 and 1 get their own delays and frame 2 uses the default of 200. So red shows
        // from 0 to 100 ms, green from 100 to 400 and blue from 400 to 600, then red again. Most
        // checks below fall 10 ms after one of those changes.
        project.frames[0].delay = 100
        project.frames[1].delay = 300
        project.frameDelay = 200
        val activity = editor(project)
        val view = activity.vb.vPaintView
        activity.vb.btnPlay.performClick()
        idleFor(10)
        assertTrue(view.inAnimation)
        assertEquals(Color.RED, shownColor(view, 0f, 0f))
        idleFor(100)
        assertEquals(Color.GREEN, shownColor(view, 1f, 0f))
        idleFor(200)
        assertEquals("frame 1 still shown before its 300 ms", Color.GREEN, shownColor(view, 1f, 0f))
        idleFor(100)
        assertEquals(Color.BLUE, shownColor(view, 2f, 0f))
        idleFor(200)
        assertEquals(Color.RED, shownColor(view, 0f, 0f))
        activity.vb.btnPlay.performClick()
        idleFor(10)
        assertTrue(!view.inAnimation)
    }

    @Test
    fun onionSkinShowsTheNeighboursTheDialogSets() {
        val project = threeFrames("Onion")
        val activity = editor(project)
        val view = activity.vb.vPaintView
        clickFrameItem(activity, 1)
        idleUntil { project.currentFrameIndex == 1 }
        // With frame 1 selected, (0, 0) holds only frame 0's red marker and (2, 0) only frame 2's
        // blue one, so what (0, 0) shows now is the plain background used for comparison.
        val background = shownColor(view, 0f, 0f)
        // btnAlleVan turns onion skin on, which must change what both neighbours' marker pixels
        // show.
        activity.vb.btnAlleVan.performClick()
        idleFor(20)
        assertTrue(view.onionEnabled)
        assertNotEquals("previous frame shows", background, shownColor(view, 0f, 0f))
        assertNotEquals("next frame shows", background, shownColor(view, 2f, 0f))

        // A long press on the same button opens OnionSkinDialog; its settings are checked on the
        // view after it is dismissed.
        activity.vb.btnAlleVan.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as app.dialog.OnionSkinDialog
        dialog.findViewById<android.widget.CheckBox>(R.id.secondCheckBox)!!.performClick() // -1 off
        dialog.findViewById<android.view.View>(R.id.secondButton)!!.performClick() // draw below
        dialog.dismiss()
        idleFor(20)
        assertEquals(0, view.onionLevelPrev)
        assertFalse(view.onionDrawOnTop)
        activity.vb.btnAlleVan.performLongClick()
        val again = ShadowDialog.getLatestDialog() as app.dialog.OnionSkinDialog
        assertEquals("the dialog shows the draw-below state", R.id.secondButton, again.findViewById<com.fedir.segmentedbutton.SegmentedButton>(R.id.segmentedButton)!!.checkedId)
        again.dismiss()
        assertEquals("previous frame hidden", background, shownColor(view, 0f, 0f))
        assertNotEquals(background, shownColor(view, 2f, 0f))
    }

    private fun pixelOf(frame: Frame, x: Int) = frame.layers[0].loadBitmapSync().getPixel(x, 0)


}
