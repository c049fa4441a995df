/*
 * Builds the settings panel for a Selection tool from an inflated BrushSettingsBinding and keeps
 * the widgets and the Selection in sync in both directions. The constructor first copies the
 * selection's mode, overlapping mode, stroke width, antialias flag and tolerance into the widgets.
 * It then attaches listeners that write user changes back into the Selection and notify it.
 * updateControlVisibility decides which controls apply to the current mode, and the two text
 * helpers reformat the size and tolerance labels whenever those values change.
 */
package app.paint.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageButton;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.model.paint.performer.Selection;

import java.util.Arrays;

import app.databinding.BrushSettingsBinding;

public final class SelectionSettingsPanel implements SettingsView {

    public static final Companion Companion = new Companion();

    private BrushSettingsBinding binding;
    private final Selection selection;
    private final LinearLayout root;

    public SelectionSettingsPanel(Context context, Selection selection, ViewGroup parent) {
        this.selection = selection;

        BrushSettingsBinding inflated = BrushSettingsBinding.inflate(LayoutInflater.from(context), parent, false);
        this.binding = inflated;
        LinearLayout root = binding.getRoot();
        this.root = root;

        SegmentedButton modeButtons = binding.firstSegmentedButton;
        // Initial widget state is set here before any listener is attached further down. That way
        // the SeekBar and CheckBox setters used during setup do not write their values back into
        // the Selection through a listener.
        Selection.Mode mode = getSelection().getMode();
        modeButtons.setCheckedId(switch (mode) {
            case RECT -> R.id.segmentBtnRect;
            case OVAL -> R.id.segmentBtnOval;
            case PEN -> R.id.segmentBtnPen;
            case FILL -> R.id.segmentBtnFill;
            case LASSO -> R.id.segmentBtnLasso;
        });

        SegmentedButton overlappingModeButtons = binding.secondSegmentedButton;
        Selection.OverlappingMode overlappingMode = getSelection().getOverlappingMode();
        overlappingModeButtons.setCheckedId(switch (overlappingMode) {
            case ADD -> R.id.segmentBtnAdd;
            case SUBTRACT -> R.id.segmentBtnSubstract;
            case REPLACE -> R.id.segmentBtnReplace;
        });

        // The size seek bar runs from 0 to 60 and maps onto a stroke width of 0..30
        binding.sizeSeekBar.setProgress((int) (((getSelection().getStrokeWidth() / ((float) 30)) * ((float) 60))));
        // Example: a stroke width of 10 gives progress 10 / 30 * 60 = 20, and the size listener
        // below turns progress 20 back into 20 / 60 * 30 = 10.
        updateSizeText();
        binding.enabledCheckBox.setChecked(getSelection().isAntialias());

        // Tolerance goes into the seek bar unscaled; only its label converts it to a percentage.
        binding.opacitySeekBar.setProgress(getSelection().getTolerance());
        updateToleranceText();
        // Shows only the controls that apply to the initial mode.
        updateControlVisibility();

        // Events with isChecked false are ignored, so each mode change is handled once, for the
        // newly checked button.
        modeButtons.setCheckedChangeListener((segBtn, id, isChecked) -> {
            if (!isChecked) {
                return;
            }
            // The old mode is read before setMode so onModeSettingChanged receives both the
            // previous and the new mode.
            Selection.Mode previous = getSelection().getMode();

            getSelection().setMode(switch (id) {
                case R.id.segmentBtnPen -> Selection.Mode.PEN;
                case R.id.segmentBtnRect -> Selection.Mode.RECT;
                case R.id.segmentBtnOval -> Selection.Mode.OVAL;
                case R.id.segmentBtnLasso -> Selection.Mode.LASSO;
                // Any id not matched above, including segmentBtnFill, falls back to FILL.
                default -> Selection.Mode.FILL;
            });
            updateControlVisibility();

            // The panel button may be null; when present, its icon is swapped to match the new
            // mode.
            AppCompatImageButton panelButton = getSelection().getPanelButton();
            if (panelButton != null) {
                panelButton.setImageResource(Companion.getModeIcon(getSelection().getMode()));
            }
            getSelection().onModeSettingChanged(previous, getSelection().getMode());
        });
        overlappingModeButtons.setCheckedChangeListener((segBtn, id, isChecked) -> {
            if (!isChecked) {
                return;
            }
            getSelection().setOverlappingMode(switch (id) {
                case R.id.segmentBtnReplace -> Selection.OverlappingMode.REPLACE;
                case R.id.segmentBtnAdd -> Selection.OverlappingMode.ADD;
                // Any id other than replace or add, including segmentBtnSubstract, becomes
                // SUBTRACT.
                default -> Selection.OverlappingMode.SUBTRACT;
            });
            getSelection().onPaintSettingsChanged();
        });
        binding.sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the constructor mapping: progress 60 gives 60 / 60 * 30 = 30.
                getSelection().setStrokeWidth(((float) progress / 60.0f) * 30);
                updateSizeText();
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        binding.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getSelection().setTolerance(progress);
                // Only the tolerance label is refreshed here; this listener makes no
                // onPaintSettingsChanged call.
                refreshTolerance(SelectionSettingsPanel.this);
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        binding.enabledCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            getSelection().setAntialias(isChecked);
            getSelection().onPaintSettingsChanged();
        });
    }

    /**
     * Static entry point to the private updateToleranceText, called from the anonymous tolerance
     * listener.
     */
    public static final void refreshTolerance(SelectionSettingsPanel panel) {
        panel.updateToleranceText();
    }

    /**
     * PEN shows the size label and seek bar, and FILL shows the tolerance label and seek bar.
     * Every mode except FILL shows the antialias checkbox, so RECT, OVAL and LASSO show only the
     * checkbox.
     */
    private void updateControlVisibility() {
        binding.titleText.setVisibility(getSelection().getMode() == Selection.Mode.PEN ? View.VISIBLE : View.GONE);
        binding.sizeSeekBar.setVisibility(getSelection().getMode() == Selection.Mode.PEN ? View.VISIBLE : View.GONE);
        binding.valueText.setVisibility(getSelection().getMode() == Selection.Mode.FILL ? View.VISIBLE : View.GONE);
        binding.opacitySeekBar.setVisibility(getSelection().getMode() == Selection.Mode.FILL ? View.VISIBLE : View.GONE);
        binding.enabledCheckBox.setVisibility(getSelection().getMode() != Selection.Mode.FILL ? View.VISIBLE : View.GONE);
    }

    private void updateToleranceText() {
        String string = getView().getContext().getString(R.string.floodfill_settings_tolerance);
        // Tolerance is shown as a whole percent of 255 using integer division: 128 gives 12800 /
        // 255 = 50, and 255 gives 100.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf((getSelection().getTolerance() * 100) / 255)}, 1));
        binding.valueText.setText(format);
    }

    public Selection getSelection() {
        return selection;
    }

    @Override
    public LinearLayout getView() {
        return root;
    }

    /**
     * Formats the float stroke width into the pen_settings_size string and shows it in titleText,
     * the label paired with the size seek bar.
     */
    public final void updateSizeText() {
        Context context = getView().getContext();
        String string = context.getString(R.string.pen_settings_size);
        String format = String.format(string, Arrays.copyOf(new Object[]{Float.valueOf(getSelection().getStrokeWidth())}, 1));
        binding.titleText.setText(format);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Modes without their own case, here FILL, get the fill icon.
         */
        public final int getModeIcon(Selection.Mode mode) {
            return switch (mode) {
                case PEN -> R.drawable.ic_selection_pen_24;
                case RECT -> R.drawable.ic_selection_rect_24;
                case OVAL -> R.drawable.ic_selection_oval_24;
                case LASSO -> R.drawable.ic_selection_lasso_24;
                default -> R.drawable.ic_selection_fill_24;
            };
        }
    }

}
