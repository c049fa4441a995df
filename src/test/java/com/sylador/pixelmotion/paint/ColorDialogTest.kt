/*
 * Tests the colour dialog through the real editor. Each test opens the dialog from a button and
 * changes the colour with the sliders, with hex text or with a history swatch. It then confirms
 * with the positive button and checks the foreground colour, the colour button, the project's
 * colour history and the pixels of a stroke drawn afterwards. The private helpers share one
 * PaintEditor and run in order: open, optionally type hex, then ok, each ending with idle so
 * queued work settles before the asserts. The last test checks HexColorCodec on its own, with no
 * dialog.
 */
package com.sylador.pixelmotion.paint

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.model.paint.performer.Primitives
import com.sylador.pixelmotion.view.colordialog.ColorChangesIndicator
import com.sylador.pixelmotion.view.colordialog.HexColorCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The colour dialog, hex entry and the colour history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorDialogTest {
    /**
     * The dialog is taken as the latest AlertDialog that Robolectric recorded, so anything else
     * that shows a dialog must not run between the click and this lookup.
     */
    private fun PaintEditor.openColorDialog(): AlertDialog {
        activity.vb.btnColor.performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /** Taps the old/new indicator, types the text and presses Done; returns the indicator. */
    private fun PaintEditor.typeHex(dialog: AlertDialog, text: String): ColorChangesIndicator {
        val indicator = findIn(dialog.window!!.decorView, ColorChangesIndicator::class.java)!!
        indicator.performClick()
        idle()
        val edit = findIn(indicator, EditText::class.java)!!
        // onCreateInputConnection fills the EditorInfo the way a soft keyboard would receive it.
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so extra flags on the field do
        // not affect the assertion.
        val keyboard = EditorInfo().also { edit.onCreateInputConnection(it) }
        assertEquals("the keyboard gets a text field", InputType.TYPE_CLASS_TEXT, keyboard.inputType and InputType.TYPE_MASK_CLASS)
        edit.setText(text)
        // Done is sent the way the keyboard's Done key sends it, so the entry is submitted through
        // the field's editor-action path.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        return indicator
    }

    /**
     * Results are only asserted after this press, because the positive button is what hands the
     * chosen colour back to the editor.
     */
    private fun PaintEditor.ok(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun colourPickedWithTheSlidersPaintsTheNextStrokeAndEntersTheHistory() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.BLACK
        val dialog = e.openColorDialog()
        val bars = ArrayList<SeekBar>()
        // The walk is depth first, so the bars land in layout order. The indexes below rely on
        // that order being alpha, red, green, blue.
        fun collect(v: View) { if (v is SeekBar) bars.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(dialog.window!!.decorView)
        // alpha, red, green, blue
        bars[1].progress = 200
        bars[2].progress = 100
        bars[3].progress = 50
        e.ok(dialog)
        val picked = Color.rgb(200, 100, 50)
        assertEquals(picked, e.foregroundColor)
        assertEquals(picked, e.activity.vb.btnColor.getColor())
        assertEquals(picked, e.project.colorHistory[0])
        // The stroke runs along row 5 from x 0.5 to 11.5, so pixel (6, 5) lies on it. This shows
        // the next stroke uses the picked colour.
        e.drag(0.5f to 5.5f, 11.5f to 5.5f)
        assertEquals(picked, e.pixel(6, 5))
    }

    @Test
    fun colourTypedAsHexBecomesTheForegroundColour() {
        val e = PaintEditor(12, 12)
        val dialog = e.openColorDialog()
        // "#00FF00" has no alpha digits, so it parses as opaque 0xFF00FF00, which is Color.GREEN.
        e.typeHex(dialog, "#00FF00")
        e.ok(dialog)
        assertEquals(Color.GREEN, e.foregroundColor)
        e.drag(0.5f to 5.5f, 11.5f to 5.5f)
        assertEquals(Color.GREEN, e.pixel(6, 5))
        assertEquals(Color.GREEN, e.project.colorHistory[0])
    }

    @Test
    fun badHexEntryIsRefused() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.BLUE
        val dialog = e.openColorDialog()
        // 'G' is not a hex digit, so the entry cannot be parsed and the indicator's color2 keeps
        // the starting blue.
        val indicator = e.typeHex(dialog, "#12G4567")
        assertEquals(Color.BLUE, indicator.color2)
        val edit = e.findIn(indicator, EditText::class.java)!!
        assertEquals("the entry is marked and stays open", Color.RED, edit.currentTextColor)
        // Pressing OK after a refused entry leaves the foreground unchanged.
        e.ok(dialog)
        assertEquals(Color.BLUE, e.foregroundColor)
    }

    @Test
    fun tapOnAHistorySwatchSetsThatColour() {
        val e = PaintEditor(12, 12)
        e.foregroundColor = Color.RED
        // Each tap paints with the current colour and puts it at the front of the history, so the
        // later blue comes first and red comes second.
        e.tap(1.5f, 1.5f)
        e.foregroundColor = Color.BLUE
        e.tap(3.5f, 3.5f)
        assertEquals(listOf(Color.BLUE, Color.RED), e.project.colorHistory.take(2))
        e.activity.vb.btnEyedropper.performClick() // the strip shows while the eyedropper is on
        e.idle()
        val strip = e.activity.vb.colorsHistory
        assertEquals(View.VISIBLE, strip.visibility)
        // The strip is measured and laid out by hand at 400×40 so its swatches have a real size
        // before one is clicked. Child 1 is the second history entry, red.
        strip.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, 400, 40)
        strip.getChildAt(1).performClick() // the second swatch: red
        e.idle()
        assertEquals(Color.RED, e.foregroundColor)
        // Picking a swatch also leaves the eyedropper button disabled.
        assertFalse(e.activity.vb.btnEyedropper.isEnabled)
        e.drag(0.5f to 8.5f, 11.5f to 8.5f)
        assertEquals(Color.RED, e.pixel(6, 8))
    }

    @Test
    fun shapeFillColourComesFromTheSameDialog() {
        val e = PaintEditor(12, 12)
        val shapes = e.choose(Primitives::class.java)
        e.openSettings(shapes)
        // After choosing the rectangle shape, the panel's colour button opens the same colour
        // dialog, this time for the shape's fill.
        e.activity.findViewById<View>(R.id.segmentBtnRect)!!.performClick()
        e.activity.findViewById<View>(R.id.color_button)!!.performClick()
        e.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Eight digits are read as AARRGGBB: alpha FF, red 00, green 00, blue FF, which is
        // Color.BLUE.
        e.typeHex(dialog, "#FF0000FF")
        e.ok(dialog)
        assertEquals(Color.BLUE, shapes.backgroundColor)
        e.foregroundColor = Color.RED
        // The drag from (2, 2) to (9, 9) draws the rectangle, and closing the panel commits it.
        // Its edge at x 2 takes the red foreground, while the inside at (5, 5) takes the blue
        // fill.
        e.drag(2f to 2f, 9f to 9f)
        e.closeActionPanel()
        assertEquals(Color.RED, e.pixel(2, 5))
        assertEquals(Color.BLUE, e.pixel(5, 5))
    }

    @Test
    fun hexCodecFormatsAndParsesBothForms() {
        // Formatting drops the alpha pair when alpha is FF and keeps it otherwise. Parsing accepts
        // lowercase digits and a missing '#'.
        assertEquals("#12AB34", HexColorCodec.format(0xFF12AB34.toInt()))
        assertEquals("#8012AB34", HexColorCodec.format(0x8012AB34.toInt()))
        assertEquals(0xFF12AB34.toInt(), HexColorCodec.parse("12ab34"))
        assertEquals(0x8012AB34.toInt(), HexColorCodec.parse("#8012AB34"))
        // Too few digits, seven digits, a non-hex digit, nine digits and the empty string must all
        // throw IllegalArgumentException. runCatching keeps the loop going, and each input serves
        // as its own assertion message.
        for (bad in listOf("", "#12345", "1234567", "#12345G", "#123456789")) {
            assertTrue(bad, runCatching { HexColorCodec.parse(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
