/*
 * A horizontal strip of tool buttons that lets the user pick one paint performer at a time.
 * initButtons builds each button through createButton, which gets the shared performer from the
 * app repository, picks an icon and description by class, records the button in the buttons map,
 * links it back onto the performer and wires its click handler. addInstrumentButton then adds the
 * button to the layout, so the order of those calls sets the order on screen. A click either
 * switches the checked button and reports the new performer, or reports a reselection;
 * checkedButton reads the current state back from the map.
 */
package app.paint.instruments

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.paint.settings.SelectionSettingsPanel
import app.paint.settings.ShapeSettingsPanel
import app.util.DisplayUtils
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.dialog.purchase.PurchasesViewModel
import com.sylador.pixelmotion.model.paint.performer.Eraser
import com.sylador.pixelmotion.model.paint.performer.Eyedropper
import com.sylador.pixelmotion.model.paint.performer.FloodFill
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.Paste
import com.sylador.pixelmotion.model.paint.performer.Pencil
import com.sylador.pixelmotion.model.paint.performer.Primitives
import com.sylador.pixelmotion.model.paint.performer.Selection
import com.sylador.pixelmotion.model.paint.performer.Text

class PaintInstrumentPanel @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    var purchasesViewModel: PurchasesViewModel? = null

    init {
        orientation = HORIZONTAL
    }

    /**
     * onPerformerSelected always gets a non-null performer, because the click path asserts it
     * first; onPerformerReselected passes the button's nullable performer through unchecked.
     */
    interface OnPerformerSelectListener {
        fun onPerformerSelected(newPerformer: PaintPerformer)
        fun onPerformerReselected(performer: PaintPerformer?)
    }

    /**
     * Keyed by performer class, so calling createButton twice for one class replaces the map
     * entry. Only buttons in this map are unchecked on a switch or searched by checkedButton.
     */
    val buttons: HashMap<Class<out PaintPerformer>, PaintInstrumentButton> = HashMap()

    // A click on the already checked button reports a reselection instead of switching
    private fun onPerformerButtonClick(
        listener: OnPerformerSelectListener,
        panel: PaintInstrumentPanel,
        view: View?
    ) {
        // The cast throws for any other view type; the only views that get this handler are the
        // buttons built in createButton.
        val clickedButton = view as PaintInstrumentButton

        if (clickedButton.isChecked) {
            listener.onPerformerReselected(clickedButton.paintPerformer)
            return
        }

        // Every tracked button is cleared first, including the clicked one, and then only the
        // clicked one is set. This leaves exactly one tracked button checked after a switch.
        for (button in panel.buttons.values) button.isChecked = false

        clickedButton.isChecked = true

        // Throws if the button was built without a performer; the selection state has already
        // changed by this point.
        val performer = clickedButton.paintPerformer!!
        listener.onPerformerSelected(performer)
    }

    protected fun addInstrumentButton(checkedButton: PaintInstrumentButton) {
        // The width comes from a dimension resource and the height fills the panel. The 2dp left
        // margin also applies to the first button.
        val size = context.resources.getDimensionPixelSize(R.dimen.paint_instrument_button_size)
        val p = LayoutParams(size, LayoutParams.MATCH_PARENT)
        p.leftMargin = DisplayUtils.dpToPx(context, 2)
        addView(checkedButton, p)
    }

    fun createButton(
        context: Context, performerClass: Class<out PaintPerformer>,
        listener: OnPerformerSelectListener
    ): PaintInstrumentButton {
        val paintPerformer = PMApp.getInstance().paintPerformersRepository.getPaintPerformer(
            performerClass
        )

        // Icons are matched by exact class equality, so a subclass of a listed performer falls
        // through to the unknown icon.
        val ic = if (performerClass == Pencil::class.java)
            R.drawable.ic_tool_pencil_m
        else if (performerClass == Eraser::class.java)
            R.drawable.ic_eraser
        else if (performerClass == FloodFill::class.java)
            R.drawable.ic_flood_fill
        else if (performerClass == Eyedropper::class.java)
            R.drawable.ic_eyedropper
        else if (performerClass == Primitives::class.java)
            R.drawable.ic_shapes
        else if (performerClass == Selection::class.java)
            R.drawable.ic_selection_rect
        else if (performerClass == Paste::class.java)
            R.drawable.ic_paste
        else if (performerClass == Text::class.java)
            R.drawable.ic_text
        else
            R.drawable.ic_unknown_tool_m

        // The description uses the same exact-class chain as the icon, with its own unknown
        // fallback.
        val description = if (performerClass == Pencil::class.java)
            R.string.tool_description_pencil
        else if (performerClass == Eraser::class.java)
            R.string.tool_description_eraser
        else if (performerClass == FloodFill::class.java)
            R.string.tool_description_flood_fill
        else if (performerClass == Eyedropper::class.java)
            R.string.tool_description_eyedropper
        else if (performerClass == Primitives::class.java)
            R.string.tool_description_primitives
        else if (performerClass == Selection::class.java)
            R.string.tool_description_selection
        else if (performerClass == Paste::class.java)
            R.string.tool_description_paste
        else if (performerClass == Text::class.java)
            R.string.tool_description_text
        else
            R.string.tool_description_unknown

        val button = PaintInstrumentButton(
            context, paintPerformer,
            ic,
            description
        )

        buttons[performerClass] = button
        // Stores a back-reference on the shared performer, so the performer can reach the button
        // it belongs to.
        paintPerformer.panelButton = button

        button.setOnClickListener { v: View? ->
            onPerformerButtonClick(
                listener,
                this@PaintInstrumentPanel,
                v
            )
        }
        return button
    }

    fun initButtons(
        context: Context,
        listener: OnPerformerSelectListener,
        purchasesViewModel: PurchasesViewModel
    ) {
        this.purchasesViewModel = purchasesViewModel
        // Pencil starts as the checked tool. It is checked directly, not through the click path,
        // so the click handler does not run for it here.
        val pencilButton = createButton(context, Pencil::class.java, listener)
        pencilButton.setChecked(true)
        val pencil = pencilButton.paintPerformer!!
        pencil.updateForegroundColor()

        // Resulting left-to-right order: Pencil, Eraser, FloodFill, Primitives, Text, Selection,
        // Paste. Eyedropper has an icon mapping in createButton but no button is created here.
        addInstrumentButton(pencilButton)
        addInstrumentButton(createButton(context, Eraser::class.java, listener))
        addInstrumentButton(createButton(context, FloodFill::class.java, listener))

        val primitivesButton = createButton(context, Primitives::class.java, listener)
        val primitives = primitivesButton.paintPerformer as Primitives
        // Replaces the icon picked by class with one that reflects the performer's current shape
        // mode.
        primitivesButton.setImageResource(with(ShapeSettingsPanel.Companion) { getModeIcon(primitives.mode) })
        addInstrumentButton(primitivesButton)

        addInstrumentButton(createButton(context, Text::class.java, listener))

        val selectionButton = createButton(context, Selection::class.java, listener)
        val selection = selectionButton.paintPerformer as Selection
        // Replaces the icon picked by class with one that reflects the current selection mode.
        selectionButton.setImageResource(
            with(SelectionSettingsPanel.Companion) { getModeIcon(selection.mode) }
        )
        addInstrumentButton(selectionButton)

        addInstrumentButton(createButton(context, Paste::class.java, listener))
    }

    /**
     * Recomputed on each read by scanning the map. It returns null when no button is checked.
     * HashMap iteration order is unspecified, so if several buttons were checked, which one is
     * returned is not defined.
     */
    val checkedButton: PaintInstrumentButton?
        get() {
            for (button in buttons.values) {
                if (button.isChecked) return button
            }
            return null
        }
}
