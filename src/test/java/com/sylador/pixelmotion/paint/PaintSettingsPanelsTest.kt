/*
 * Drives each paint tool's settings panel through a PaintEditor on a small canvas: the tool is
 * chosen, its panel opened, one control moved or clicked, and then a drag or tap shows the effect
 * in pixels. Most tests then read the same performer back from a restarted repository, so each
 * setting is checked both on the live tool and after it is stored. Panel views are found by
 * resource id through view<>(), which only works after openSettings has shown that tool's panel.
 */
package com.sylador.pixelmotion.paint

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorTestSupport
import com.sylador.pixelmotion.model.paint.performer.Eraser
import com.sylador.pixelmotion.model.paint.performer.FloodFill
import com.sylador.pixelmotion.model.paint.performer.Paste
import com.sylador.pixelmotion.model.paint.performer.Pencil
import com.sylador.pixelmotion.model.paint.performer.Primitives
import com.sylador.pixelmotion.model.paint.performer.Selection
import com.sylador.pixelmotion.model.paint.performer.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Each tool's settings panel opens (a second click on the tool), its change shows in the
 * next stroke, and it survives a restart (saved on pause into raster_editor_prefs).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintSettingsPanelsTest {
    @Test
    fun pencilWidthAndColourMode() {
        val e = PaintEditor(12, 12)
        val pencil = e.choose(Pencil::class.java)
        e.openSettings(pencil)
        // Progress is twice the width here: 6 gives width 3, as the restart check below confirms,
        // and the eraser's 4 gives 2.
        e.view<SeekBar>(R.id.size_seek_bar).progress = 6 // width 3
        e.foregroundColor = Color.RED
        // The stroke runs along y = 5.5 across the whole canvas. With width 3 it covers rows 4 to
        // 6 at column 5 and leaves rows 3 and 7 empty.
        e.drag(0.5f to 5.5f, 11.5f to 5.5f)
        for (y in 4..6) assertEquals(Color.RED, e.pixel(5, y))
        assertEquals(0, e.pixel(5, 3))
        assertEquals(0, e.pixel(5, 7))
        // Darken is chosen after the stroke, so this test checks only that the mode is stored, not
        // how it draws.
        e.view<View>(R.id.tertiary_button).performClick() // darken
        val restarted = e.restartedRepository().getPaintPerformer(Pencil::class.java) as Pencil
        assertEquals(3f, restarted.strokeWidth, 0f)
        assertEquals(Pencil.ColorMode.DARK, restarted.colorMode)
    }

    @Test
    fun darkeningStaysAfterTheColourChanges() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.RED
        // A red row is laid down first so that darkening has a colour to act on.
        e.drag(0.5f to 5.5f, 11.5f to 5.5f)
        val pencil = e.choose(Pencil::class.java)
        e.openSettings(pencil)
        e.view<View>(R.id.tertiary_button).performClick() // darken
        e.foregroundColor = Color.BLUE
        // In darken mode the blue foreground is not painted. The red pixel comes out darker
        // instead: its blue channel stays 0 and its red drops into 150..200.
        e.drag(0.5f to 5.5f, 11.5f to 5.5f)
        val p = e.pixel(5, 5)
        assertEquals(0, Color.blue(p))
        assertTrue("red darkened ($p)", Color.red(p) in 150..200)
    }

    @Test
    fun aTapInMirrorModePlacesNoLineAndTheNextDragDoes() {
        val e = PaintEditor(40, 40)
        val pencil = e.choose(Pencil::class.java)
        e.openSettings(pencil)
        e.view<View>(R.id.up_button).performClick() // mirror
        // The first tap in mirror mode draws nothing. The vertical drag at x = 20 then fixes the
        // mirror line.
        e.tap(20f, 2f)
        e.drag(20f to 39f, 20f to 25f) // the mirror line x = 20
        e.foregroundColor = Color.RED
        // Pixel 6 spans 6..7, with its centre at 6.5. Reflected across x = 20 that centre lands at
        // 33.5, which is why pixel 33 must also turn red.
        e.drag(4.5f to 5.5f, 8.5f to 5.5f)
        assertEquals(Color.RED, e.pixel(6, 5))
        assertEquals(Color.RED, e.pixel(33, 5))
    }

    @Test
    fun eraserWidth() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.RED
        // A tolerance-0 fill on the blank layer turns every pixel red, so erased pixels show up as
        // transparent.
        e.choose(FloodFill::class.java).setTolerance(0)
        e.tap(1f, 1f)
        val eraser = e.choose(Eraser::class.java)
        e.openSettings(eraser)
        e.view<SeekBar>(R.id.seekBar).progress = 4 // width 2
        // The drag runs on the pixel boundary y = 6, so width 2 clears rows 5 and 6 and leaves
        // rows 4 and 7 red.
        e.drag(0.5f to 6f, 11.5f to 6f)
        assertEquals(0, e.pixel(5, 5))
        assertEquals(0, e.pixel(5, 6))
        assertEquals(Color.RED, e.pixel(5, 4))
        assertEquals(Color.RED, e.pixel(5, 7))
        assertEquals(2f, (e.restartedRepository().getPaintPerformer(Eraser::class.java) as Eraser).strokeWidth, 0f)
    }

    @Test
    fun floodFillModeAndTolerance() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.BLACK
        // A black wall down column 6 splits the layer in two.
        e.drag(6.5f to 0.5f, 6.5f to 11.5f)
        e.foregroundColor = Color.RED
        val fill = e.choose(FloodFill::class.java)
        e.openSettings(fill)
        // This mode is stored as mode 2. It fills every pixel matching the seed, so (10, 10) on
        // the far side of the wall turns red while the black wall stays black.
        e.view<View>(R.id.thirdButton).performClick() // every matching pixel
        // The seek bar's progress is stored unchanged as toleranceValue.
        e.view<SeekBar>(R.id.segmentedSeekBar).progress = 10
        e.tap(1.5f, 1.5f)
        assertEquals(Color.RED, e.pixel(10, 10))
        assertEquals(Color.BLACK, e.pixel(6, 3))
        val restarted = e.restartedRepository().getPaintPerformer(FloodFill::class.java) as FloodFill
        assertEquals(2, restarted.mode)
        assertEquals(10, restarted.toleranceValue)
    }

    @Test
    fun shapeMode() {
        val e = PaintEditor(12, 12)
        val shapes = e.choose(Primitives::class.java)
        e.openSettings(shapes)
        e.view<View>(R.id.segmentBtnOval).performClick()
        e.foregroundColor = Color.RED
        e.drag(1f to 1f, 11f to 11f)
        // Closing the action panel commits the pending shape before its pixels are read.
        e.closeActionPanel()
        // The drag spans 1..11 on both axes. An oval inside that box misses the corner but touches
        // the middle of its top edge at (6, 1).
        assertEquals("an oval leaves the corner", 0, e.pixel(1, 1))
        assertEquals(Color.RED, e.pixel(6, 1))
        assertEquals(Primitives.Mode.OVAL, (e.restartedRepository().getPaintPerformer(Primitives::class.java) as Primitives).mode)
    }

    @Test
    fun selectionModeAndTolerance() {
        val e = PaintEditor(12, 12)
        val selection = e.choose(Selection::class.java)
        e.openSettings(selection)
        e.view<View>(R.id.segmentBtnFill).performClick()
        // The progress becomes the stored tolerance unchanged, which is 20.
        e.view<SeekBar>(R.id.secondary_seek_bar).progress = 20
        e.tap(3.5f, 3.5f) // the magic wand on a blank layer selects all of it
        assertEquals(android.graphics.Rect(0, 0, 12, 12), e.project.selectionBounds)
        val restarted = e.restartedRepository().getPaintPerformer(Selection::class.java) as Selection
        assertEquals(Selection.Mode.FILL, restarted.mode)
        assertEquals(20, restarted.tolerance)
    }

    @Test
    fun textSize() {
        val e = PaintEditor(40, 30)
        val text = e.choose(Text::class.java)
        e.openSettings(text)
        // The size seek bar has an offset: progress 0 gives size 5.
        e.view<SeekBar>(R.id.value_seek_bar).progress = 0 // size 5
        text.setText("Hi")
        e.foregroundColor = Color.RED
        e.tap(2f, 2f)
        e.closeActionPanel()
        var lowest = -1
        // Finds the lowest row with any ink. Text placed at y = 2 at size 5 must end by row 8.
        for (y in 0 until 30) for (x in 0 until 40) if (Color.alpha(e.pixel(x, y)) != 0) lowest = maxOf(lowest, y)
        assertTrue("small text stays near its top ($lowest)", lowest in 2..8)
        assertEquals(5f, (e.restartedRepository().getPaintPerformer(Text::class.java) as Text).textSize, 0f)
    }

    @Test
    fun choosingAnAlignmentKeepsTheTypeface() {
        val e = PaintEditor(12, 12)
        val text = e.choose(Text::class.java)
        e.openSettings(text)
        // The typeface is captured before the alignment popup opens, so it can be compared after
        // the alignment is chosen.
        val typeface = text.typeface
        e.view<View>(R.id.first_button).performClick()
        EditorTestSupport.clickPopupItem(R.id.itCenter)
        assertEquals(Text.Align.CENTER, text.align)
        assertEquals(typeface, text.typeface)
    }

    @Test
    fun pasteAutoCutAndFilter() {
        val e = PaintEditor(12, 12)
        e.redStrokeInRectSelection()
        val paste = e.choose(Paste::class.java)
        e.openSettings(paste)
        // Each check box is toggled by a click. The first click turns auto-cut off, so the copied
        // pixels stay where they were.
        e.view<CheckBox>(R.id.first_check_box).performClick() // no auto-cut: the source stays
        e.view<CheckBox>(R.id.second_check_box).performClick() // filter
        // The drag from (3, 2) to (8, 8) moves the paste by (5, 6). Both (3, 2) and (8, 8) then
        // end up red.
        e.drag(3f to 2f, 6f to 6f, 8f to 8f)
        e.closeActionPanel()
        assertEquals(Color.RED, e.pixel(3, 2))
        assertEquals(Color.RED, e.pixel(8, 8))
        assertTrue((e.restartedRepository().getPaintPerformer(Paste::class.java) as Paste).filter)
    }
}
