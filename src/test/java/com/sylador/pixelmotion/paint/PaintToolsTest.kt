/*
 * Runs every drawing tool end to end through a PaintEditor: touches are given in canvas
 * coordinates and results are read back as single pixels. Several tests first build a selection,
 * by rectangle, lasso or magic wand, and then check that a later pencil stroke or fill stays
 * inside it. The paste tests go through the activity's copy and paste buttons and follow a pending
 * paste as it is committed, replaced by another tool or cancelled with back. closeActionPanel
 * commits shapes, selections and pastes before their pixels are checked.
 */
package com.sylador.pixelmotion.paint

import android.graphics.Color
import com.sylador.pixelmotion.model.paint.performer.Eyedropper
import com.sylador.pixelmotion.model.paint.performer.FloodFill
import com.sylador.pixelmotion.model.paint.performer.Paste
import com.sylador.pixelmotion.model.paint.performer.Pencil
import com.sylador.pixelmotion.model.paint.performer.Primitives
import com.sylador.pixelmotion.model.paint.performer.Selection
import com.sylador.pixelmotion.model.paint.performer.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each tool, run through PaintView's touch events in an opened project. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintToolsTest {
    /**
     * Grey and near-grey differ by exactly 12 in each channel (128 and 140), which matches the
     * tolerance used in the fill test below.
     */
    private val grey = Color.rgb(128, 128, 128)
    private val nearGrey = Color.rgb(140, 140, 140)

    /** 12x12: grey everywhere, a near-grey row 4 and a black wall in column 8. */
    private fun greyWithStripes(): PaintEditor {
        // A tolerance-0 fill on the blank layer first greys every pixel. The pencil then adds the
        // near-grey row 4 and the black column 8 on top.
        val e = PaintEditor(12, 12)
        e.foregroundColor = grey
        e.choose(FloodFill::class.java).setTolerance(0)
        e.tap(0.5f, 0.5f)
        e.choose(Pencil::class.java)
        e.foregroundColor = nearGrey
        e.drag(0.5f to 4.5f, 11.5f to 4.5f)
        e.foregroundColor = Color.BLACK
        e.drag(8.5f to 0.5f, 8.5f to 11.5f)
        return e
    }

    @Test
    fun floodFillFillsTheRegionWithinToleranceUpToTheWall() {
        val e = greyWithStripes()
        e.foregroundColor = Color.RED
        // Tolerance 12 reaches the near-grey row but not the black wall. So columns 0..7 all turn
        // red, while column 8 and everything past it keep their colours.
        e.choose(FloodFill::class.java).setTolerance(12)
        e.tap(2.5f, 1.5f)
        for (y in 0 until 12) for (x in 0 until 8) assertEquals("($x,$y)", Color.RED, e.pixel(x, y))
        assertEquals(Color.BLACK, e.pixel(8, 4))
        assertEquals(nearGrey, e.pixel(10, 4))
        assertEquals(grey, e.pixel(11, 11))
    }

    @Test
    fun floodFillStopsAtTheSelectionEdge() {
        val e = PaintEditor(12, 12)
        // The rectangle runs from 3 to 9, which covers pixels 3..8 on each axis; maskState turns
        // true once it is committed.
        e.choose(Selection::class.java).mode = Selection.Mode.RECT
        e.drag(3f to 3f, 9f to 9f)
        e.closeActionPanel()
        assertEquals(true, e.project.maskState.value)
        e.foregroundColor = Color.RED
        e.choose(FloodFill::class.java).setTolerance(0)
        e.tap(1.5f, 1.5f)
        // The check is at (1, 1) because the tap at (1.5, 1.5) falls outside the mask.
        assertEquals("a seed outside the selection fills nothing", 0, e.pixel(1, 1))
        e.tap(5.5f, 5.5f)
        // A seed inside the selection fills exactly pixels 3..8. Neighbours one step outside, such
        // as (2, 3), (9, 8) and (5, 9), stay empty.
        assertEquals(Color.RED, e.pixel(3, 3))
        assertEquals(Color.RED, e.pixel(8, 8))
        assertEquals(0, e.pixel(2, 3))
        assertEquals(0, e.pixel(9, 8))
        assertEquals(0, e.pixel(5, 9))
    }

    @Test
    fun floodFillModesCrossDiagonalsOrFillEveryMatch() {
        val e = PaintEditor(6, 6)
        e.foregroundColor = Color.BLACK
        // The wall runs from (0, 3) to (3, 0), so the corner with x + y < 3 is sealed off for a
        // 4-connected fill.
        e.drag(0f to 3f, 3f to 0f) // a diagonal wall cutting off the top-left corner
        // The transparent pixels are collected before filling, so a red pixel found later among
        // them must have come from this fill.
        val open = (0 until 6).flatMap { x -> (0 until 6).map { y -> x to y } }.filter { (x, y) -> e.pixel(x, y) == 0 }
        e.foregroundColor = Color.RED
        val fill = e.choose(FloodFill::class.java)
        // Mode 1 is the 8-connected fill, which can slip between diagonal wall pixels. Pixels with
        // x + y >= 4 lie beyond the wall.
        fill.setMode(1)
        e.tap(0.5f, 0.5f)
        val crossed = open.any { (x, y) -> x + y >= 4 && e.pixel(x, y) == Color.RED }
        assertTrue("8-connected fill passes the diagonal wall", crossed)
        // Mode 2 replaces every pixel of the seed's colour, wherever it lies. It recolours the red
        // at (0, 0) and the far corner (5, 5) to blue.
        fill.setMode(2)
        e.foregroundColor = Color.BLUE
        e.tap(0.5f, 0.5f)
        assertEquals(Color.BLUE, e.pixel(5, 5))
        assertEquals(Color.BLUE, e.pixel(0, 0))
    }

    @Test
    fun shapesDrawRectangleOvalAndArrowLine() {
        val e = PaintEditor(16, 16)
        e.foregroundColor = Color.RED
        val shapes = e.choose(Primitives::class.java)
        shapes.mode = Primitives.Mode.RECT
        // The rectangle outline includes both dragged corners, (2, 2) and (9, 7), and the top edge
        // at (5, 2). Its inside, such as (5, 5), stays empty.
        e.drag(2f to 2f, 9f to 7f)
        e.closeActionPanel()
        assertEquals(Color.RED, e.pixel(2, 2))
        assertEquals(Color.RED, e.pixel(9, 7))
        assertEquals(Color.RED, e.pixel(5, 2))
        assertEquals(0, e.pixel(5, 5))

        e.foregroundColor = Color.BLUE
        shapes.mode = Primitives.Mode.OVAL
        // The oval's box spans x 2..14 and y 9..15. Its top is touched near the middle at (8, 9),
        // the box corner (2, 9) is left out, and the inside (8, 12) stays empty.
        e.drag(2f to 9f, 14f to 15f)
        e.closeActionPanel()
        assertEquals(0, e.pixel(8, 12))
        assertEquals(Color.BLUE, e.pixel(8, 9))
        assertNotEquals(Color.BLUE, e.pixel(2, 9))

        e.foregroundColor = Color.GREEN
        shapes.mode = Primitives.Mode.LINE
        shapes.isLineNeedArrow = true
        e.drag(1f to 1f, 14f to 1f)
        e.closeActionPanel()
        assertEquals(Color.GREEN, e.pixel(7, 1))
        // With the arrow on, column 14 at the line's end holds more than one green pixel, while a
        // plain 1-pixel line would have only one.
        assertTrue("the arrow head widens the line's end",
            (0 until 16).count { y -> e.pixel(14, y) == Color.GREEN } > 1)
    }

    @Test
    fun aShapeCornerGrabbedBesideItsPointKeepsTheOppositeSide() {
        val e = PaintEditor(40, 40)
        e.foregroundColor = Color.RED
        e.choose(Primitives::class.java).mode = Primitives.Mode.RECT
        e.drag(10f to 10f, 30f to 30f)
        e.drag(11f to 10f, 7f to 10f) // the top-left corner, grabbed 1 right of it, 4 to the left
        e.closeActionPanel()
        // The drag moves the grabbed point by -4, so the left edge goes from 10 to 6. The right
        // edge stays at 30, with 31 still empty.
        assertEquals(Color.RED, e.pixel(6, 20))
        assertEquals(Color.RED, e.pixel(30, 20))
        assertEquals(0, e.pixel(31, 20))
    }

    @Test
    fun textIsDrawnAtItsPlaceAndSizeWithHardEdges() {
        val e = PaintEditor(40, 30)
        e.foregroundColor = Color.RED
        val text = e.choose(Text::class.java)
        text.setText("Hi")
        text.setTextSize(12f)
        e.tap(6f, 5f)
        // The block's bounds are read before the commit so every inked pixel can be checked
        // against them.
        val left = text.left
        val top = text.top
        val right = left + text.width
        val bottom = top + text.height
        assertEquals(6f, left, 0f)
        assertEquals(5f, top, 0f)
        e.closeActionPanel()
        var inked = 0
        // Every inked pixel must fall in the block, allowing one pixel of slack on the left and
        // top. It must also be fully opaque.
        for (y in 0 until 30) for (x in 0 until 40) if (Color.alpha(e.pixel(x, y)) != 0) {
            inked++
            assertTrue("($x,$y) inside the block", x >= left - 1 && x <= right && y >= top - 1 && y <= bottom)
            assertEquals("antialias is off: ($x,$y) is opaque", 255, Color.alpha(e.pixel(x, y)))
        }
        assertTrue(inked > 10)
    }

    private fun strokeAcrossRow(e: PaintEditor, y: Float) {
        e.foregroundColor = Color.RED
        e.choose(Pencil::class.java)
        // The stroke passes through the middle point (6, y) and spans the full canvas width.
        e.drag(0.5f to y, 6f to y, 11.5f to y)
    }

    @Test
    fun rectangleSelectionLimitsTheNextStroke() {
        val e = PaintEditor(12, 12)
        e.choose(Selection::class.java).mode = Selection.Mode.RECT
        // The selection from 4 to 8 covers columns 4..7, so the stroke lands only there.
        e.drag(4f to 4f, 8f to 8f)
        e.closeActionPanel()
        strokeAcrossRow(e, 5.5f)
        assertEquals(0, e.pixel(3, 5))
        assertEquals(Color.RED, e.pixel(4, 5))
        assertEquals(Color.RED, e.pixel(7, 5))
        assertEquals(0, e.pixel(8, 5))
    }

    @Test
    fun subtractingTakesAPartOutOfTheSelection() {
        val e = PaintEditor(12, 12)
        val selection = e.choose(Selection::class.java)
        selection.mode = Selection.Mode.RECT
        e.drag(2f to 2f, 10f to 10f)
        e.closeActionPanel()
        selection.overlappingMode = Selection.OverlappingMode.SUBTRACT
        // The subtracted band, x 5..7 over the full height, removes columns 5 and 6 from the 2..10
        // selection. Column 10 was never inside it.
        e.drag(5f to 0f, 7f to 12f)
        e.closeActionPanel()
        strokeAcrossRow(e, 5.5f)
        assertEquals(Color.RED, e.pixel(4, 5))
        assertEquals(0, e.pixel(5, 5))
        assertEquals(0, e.pixel(6, 5))
        assertEquals(Color.RED, e.pixel(7, 5))
        assertEquals(0, e.pixel(10, 5))
    }

    @Test
    fun lassoSelectionLimitsTheNextStroke() {
        val e = PaintEditor(12, 12)
        e.choose(Selection::class.java).mode = Selection.Mode.LASSO
        // The path is a closed square, x 2..6 by y 2..10, that returns to its start.
        e.drag(2f to 2f, 6f to 2f, 6f to 10f, 2f to 10f, 2f to 2f)
        strokeAcrossRow(e, 6.5f)
        assertEquals(0, e.pixel(0, 6))
        assertEquals(Color.RED, e.pixel(4, 6))
        assertEquals(0, e.pixel(9, 6))
    }

    @Test
    fun magicWandSelectsTheTouchedAreaAndLimitsTheNextStroke() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.BLACK
        e.drag(6.5f to 0.5f, 6.5f to 11.5f) // splits the layer at column 6
        val selection = e.choose(Selection::class.java)
        selection.mode = Selection.Mode.FILL
        // With tolerance 0 the wand takes only the transparent pixels left of the black wall,
        // giving bounds of columns 0..5.
        selection.setTolerance(0)
        e.tap(2.5f, 2.5f)
        assertEquals(android.graphics.Rect(0, 0, 6, 12), e.project.selectionBounds)
        strokeAcrossRow(e, 3.5f)
        assertEquals(Color.RED, e.pixel(0, 3))
        assertEquals(Color.RED, e.pixel(5, 3))
        // The wall column is outside the selection, so the stroke leaves it black and stops before
        // reaching column 9.
        assertEquals(Color.BLACK, e.pixel(6, 3))
        assertEquals(0, e.pixel(9, 3))
    }

    @Test
    fun copiedSelectionIsPastedMovedCommittedAndPastedAgain() {
        val e = PaintEditor(12, 12)
        e.redStrokeInRectSelection()
        e.activity.vb.btnCopy.performClick()
        // idle runs the pending main-looper work, so the paste button is enabled by the time it is
        // checked.
        e.idle()
        assertTrue(e.activity.vb.btnPaste.isEnabled)
        e.activity.vb.btnPaste.performClick()
        e.idle()
        // peek shows the tool on top of the performer stack, which is now Paste.
        assertTrue(e.paintView.paintPerformers.peek() is Paste)
        e.drag(3f to 2f, 6f to 6f, 8f to 9f) // moves the pasted pixels by (5, 7)
        e.closeActionPanel()
        // The source covers columns 2..4 of row 2. Moved by (5, 7), it lands on columns 7..9 of
        // row 9.
        for (x in 7..9) assertEquals(Color.RED, e.pixel(x, 9))
        assertEquals(0, e.pixel(6, 9))
        assertEquals(0, e.pixel(10, 9))
        assertEquals("the source stays", Color.RED, e.pixel(3, 2))
        assertTrue("the strip's tool is back", e.paintView.paintPerformers.peek() is Selection)
        // The copied pixels stay available, so a second paste works without copying again.
        e.activity.vb.btnPaste.performClick()
        e.idle()
        e.drag(3f to 2f, 3f to 8f) // a second paste, moved by (0, 6)
        e.closeActionPanel()
        // Moved by (0, 6), the columns 2..4 of row 2 land on row 8.
        for (x in 2..4) assertEquals(Color.RED, e.pixel(x, 8))
        for (x in 7..9) assertEquals("the first paste stays", Color.RED, e.pixel(x, 9))
    }

    /** The red stroke's selection copied, pasted and dragged by (5, 7), the paste still pending. */
    private fun pasteMovedBy5And7(): PaintEditor {
        val e = PaintEditor(12, 12)
        e.redStrokeInRectSelection()
        e.activity.vb.btnCopy.performClick()
        // The drag goes straight from (3, 2) to (8, 9) and is not committed, so each caller
        // decides how the paste ends.
        e.activity.vb.btnPaste.performClick()
        e.idle()
        e.drag(3f to 2f, 8f to 9f)
        return e
    }

    @Test
    fun aPendingPasteIsCommittedWhenAnotherToolIsChosen() {
        val e = pasteMovedBy5And7()
        // Choosing another tool commits the pending paste at its moved place.
        e.choose(Pencil::class.java)
        for (x in 7..9) assertEquals(Color.RED, e.pixel(x, 9))
    }

    @Test
    fun aCancelledPasteIsDroppedAndTheStripsToolIsBack() {
        val e = pasteMovedBy5And7()
        // Back cancels the paste, so nothing lands at (8, 9) and Selection is on top again.
        e.activity.onBackPressed()
        e.idle()
        assertEquals(0, e.pixel(8, 9))
        assertTrue("the strip's tool is back", e.paintView.paintPerformers.peek() is Selection)
    }

    @Test
    fun eyedropperPicksTheColourUnderIt() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.GREEN
        // The tap with the current tool leaves green under (3.5, 3.5), ready for the eyedropper to
        // pick.
        e.tap(3.5f, 3.5f)
        e.foregroundColor = Color.RED
        e.activity.vb.btnEyedropper.performClick()
        e.idle()
        assertTrue(e.paintView.paintPerformers.peek() is Eyedropper)
        // The pick sets the foreground colour and turns the eyedropper button off. The drag that
        // follows then paints with the picked green.
        e.tap(3.5f, 3.5f)
        assertEquals(Color.GREEN, e.foregroundColor)
        assertFalse("picking turns the eyedropper off", e.activity.vb.btnEyedropper.isEnabled)
        e.drag(0.5f to 8.5f, 5.5f to 8.5f)
        assertEquals(Color.GREEN, e.pixel(2, 8))
    }
}
