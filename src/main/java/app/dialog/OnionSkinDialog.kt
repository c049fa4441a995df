/*
 * Lets the user edit onion-skin options held by an OnionSkinViewModel: how many frames before and
 * after are shown, the transparency range, whether the overlay draws on top, and frame cycling.
 * Each control's listener writes the view model at once and fires settingsChanged. The four depth
 * boxes are re-derived from levelPrev and levelNext after every change, so the boxes always match
 * the levels.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.CompoundButton
import app.databinding.SettingsOptionsBinding
import app.util.CheckBoxHelper
import com.fedir.segmentedbutton.SegmentedButton
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.OnionSkinViewModel
import com.sylador.pixelmotion.view.RangeSeekBar

/**
 * Registers itself as its own dismiss listener in bindListeners.
 */
class OnionSkinDialog(context: Context, val viewModel: OnionSkinViewModel) : Dialog(context),
    DialogInterface.OnDismissListener {
    /**
     * Assigned first in init; every other member reads it.
     */
    private lateinit var vb: SettingsOptionsBinding

    // Checking a depth on one side raises the other side to at least the same depth.
    private val frameListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        with(vb) {
            if (isChecked) {
                when (buttonView) {
                    chkFrame1 -> {
                        viewModel.levelNext = 1
                        if (viewModel.levelPrev < 1) viewModel.levelPrev = 1
                    }

                    // Checking chkFrame2 while levelPrev is 0 sets levelNext to 2 and raises
                    // levelPrev to 2; the re-sync below then checks all four boxes.
                    chkFrame2 -> {
                        viewModel.levelNext = 2
                        if (viewModel.levelPrev < 2) viewModel.levelPrev = 2
                    }

                    chkFrameM1 -> {
                        viewModel.levelPrev = 1
                        if (viewModel.levelNext < 1) viewModel.levelNext = 1
                    }

                    chkFrameM2 -> {
                        viewModel.levelPrev = 2
                        if (viewModel.levelNext < 2) viewModel.levelNext = 2
                    }
                }
            } else {
                when (buttonView) {
                    chkFrame1 -> {
                        // Unchecking depth 1 clears that side entirely, while unchecking depth 2
                        // drops it back to 1. The other side keeps its level.
                        viewModel.levelNext = 0
                    }

                    chkFrame2 -> {
                        viewModel.levelNext = 1
                    }

                    chkFrameM1 -> {
                        viewModel.levelPrev = 0
                    }

                    chkFrameM2 -> {
                        viewModel.levelPrev = 1
                    }
                }
            }
        }
        // Re-sync all four boxes from the levels just set. For example, unchecking chkFrame1 while
        // levelNext is 2 sets it to 0, and this also clears chkFrame2.
        updateFrameChecks()
        // Fired after the re-sync, whether a box was checked or unchecked.
        viewModel.settingsChanged.setValue(Unit)
    }

    /**
     * Stores the box state directly; no other setting depends on it.
     */
    private val cycleListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        viewModel.isCycle = isChecked
        viewModel.settingsChanged.setValue(Unit)
    }

    /**
     * The listeners are bound before the initial state is pushed into the views.
     */
    init {
        vb = SettingsOptionsBinding.inflate(layoutInflater)
        setContentView(vb.root)

        bindListeners()
        // Pushes the view model's current values into the controls, so the dialog opens showing
        // the current settings.
        updateFrameChecks()
        updateRangeViews()
        // The first segment means draw on top; the second means not.
        vb.segmentedButton.checkedId =
            if (viewModel.isDrawOnTop) vb.firstButton.id else vb.secondButton.id
        CheckBoxHelper.setChecked(vb.chkCycleFrames, viewModel.isCycle, cycleListener)
    }

    private fun bindListeners() {
        vb.chkFrameM1.setOnCheckedChangeListener(frameListener)
        vb.chkFrameM2.setOnCheckedChangeListener(frameListener)
        vb.chkFrame1.setOnCheckedChangeListener(frameListener)
        vb.chkFrame2.setOnCheckedChangeListener(frameListener)
        setOnDismissListener(this)
        vb.segmentedButton.setCheckedChangeListener { segmentedButton, checkedId, isChecked ->
            onDrawOnTopChanged(segmentedButton, checkedId, isChecked)
        }
        (vb.rangeSeekBar as RangeSeekBar<Int>).setOnRangeSeekBarChangeListener { bar, min, max ->
            onRangeChanged(bar, min, max)
        }
        vb.chkCycleFrames.setOnCheckedChangeListener(cycleListener)
    }

    private fun onDrawOnTopChanged(segmentedButton: SegmentedButton, checkedId: Int, isChecked: Boolean) {
        // Only the event for the newly checked button is acted on.
        if (!isChecked) return
        // Any checked id other than the first button's sets isDrawOnTop to false.
        viewModel.isDrawOnTop = checkedId == vb.firstButton.id
        viewModel.settingsChanged.setValue(Unit)
    }

    private fun onRangeChanged(
        bar: RangeSeekBar<Int>?,
        minValue: Int,
        maxValue: Int
    ) {
        // Seek bar values are percentages stored as fractions. For example, 30 and 80 become 0.3
        // and 0.8, and the title shows them back as whole percentages.
        viewModel.minTransparency = minValue / 100f
        viewModel.maxTransparency = maxValue / 100f
        // The title is rebuilt from the stored fractions, the same way updateRangeViews shows
        // them.
        vb.titleText.text = context.getString(
            R.string.transparency_range,
            (viewModel.minTransparency * 100).toInt(),
            (viewModel.maxTransparency * 100).toInt()
        )
        viewModel.settingsChanged.setValue(Unit)
    }

    /**
     * The boxes are cumulative. A level of 2 checks both the depth-1 and depth-2 boxes on that
     * side, 1 checks only depth 1, and any other value leaves both cleared.
     */
    private fun updateFrameChecks() {
        // Both boxes of a side are cleared first, so a drop from level 2 to 1 leaves the depth-2
        // box unchecked.
        CheckBoxHelper.setChecked(vb.chkFrameM1, false, frameListener)
        CheckBoxHelper.setChecked(vb.chkFrameM2, false, frameListener)
        when (viewModel.levelPrev) {
            1 -> {
                CheckBoxHelper.setChecked(vb.chkFrameM1, true, frameListener)
            }
            2 -> {
                CheckBoxHelper.setChecked(vb.chkFrameM1, true, frameListener)
                CheckBoxHelper.setChecked(vb.chkFrameM2, true, frameListener)
            }
        }

        // The next side follows the same clear-then-set pattern, driven by levelNext.
        CheckBoxHelper.setChecked(vb.chkFrame1, false, frameListener)
        CheckBoxHelper.setChecked(vb.chkFrame2, false, frameListener)
        when (viewModel.levelNext) {
            1 -> {
                CheckBoxHelper.setChecked(vb.chkFrame1, true, frameListener)
            }
            2 -> {
                CheckBoxHelper.setChecked(vb.chkFrame1, true, frameListener)
                CheckBoxHelper.setChecked(vb.chkFrame2, true, frameListener)
            }
        }
    }

    private fun updateRangeViews() {
        // Fractions become whole percents by truncation; 0.25 and 0.9 show as 25 and 90.
        vb.titleText.text = context.getString(
            R.string.transparency_range,
            (viewModel.minTransparency * 100).toInt(),
            (viewModel.maxTransparency * 100).toInt()
        )
        (vb.rangeSeekBar as RangeSeekBar<Int>).selectedMinValue = (viewModel.minTransparency * 100).toInt()
        (vb.rangeSeekBar as RangeSeekBar<Int>).selectedMaxValue = (viewModel.maxTransparency * 100).toInt()
    }

    /**
     * Settings are persisted only on dismiss. Checks, range and draw mode change the view model
     * immediately, and each change is signalled through settingsChanged.
     */
    override fun onDismiss(di: DialogInterface) {
        // Saved first; one more settingsChanged is then sent even if nothing changed.
        viewModel.saveSettings()
        viewModel.settingsChanged.setValue(Unit)
    }
}
