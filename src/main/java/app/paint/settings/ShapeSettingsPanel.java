/*
 * Builds the settings panel for the Primitives shape tool from a ColorSettingsBinding and keeps
 * the widgets in sync with that performer. The constructor loads stroke width, antialias, arrow
 * flag, mode, fill colour and proportion into the widgets, then calls setupListeners last.
 * selectMode and selectProportion serve both setup and user choices: each updates the performer
 * and adjusts the matching widgets. Colour picks go through a ColorDialog, whose ColorListener
 * writes the chosen colour back to the button and to the performer.
 */
package app.paint.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageButton;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.model.paint.performer.Primitives;
import com.sylador.pixelmotion.view.colordialog.ColorDialog;

import java.util.Arrays;

import app.databinding.ColorSettingsBinding;

public final class ShapeSettingsPanel implements SettingsView {

    public static final Companion Companion = new Companion();
    /**
     * Largest stroke width the seek bar can produce; spread over 60 progress steps, each step adds
     * 0.5.
     */
    private static final int MAX_STROKE_WIDTH = 30;

    private ColorSettingsBinding binding;
    /**
     * Created once in setupListeners and reused for every tap on titleButton.
     */
    private PopupMenu proportionMenu;
    private final Primitives paintPerformer;

    public ShapeSettingsPanel(Context context, Primitives paintPerformer, ViewGroup parent) {
        this.paintPerformer = paintPerformer;
        ColorSettingsBinding inflated = ColorSettingsBinding.inflate(LayoutInflater.from(context), parent, false);
        this.binding = inflated;

        // The seek bar runs from 0 to 60 and maps onto 0..MAX_STROKE_WIDTH
        binding.alphaSeekBar.setProgress((int) (((getPaintPerformer().getStrokeWidth() / ((float) MAX_STROKE_WIDTH)) * ((float) 60))));
        // Example: a stroke width of 7.5 sets progress 15, and moving the bar to 15 gives back 15
        // / 60 * 30 = 7.5.
        updateSizeText();
        binding.firstCheckBox.setChecked(getPaintPerformer().isAntialias());

        // The arrow checkbox is loaded only in LINE mode. selectMode also sets the visibility of
        // the mode-specific controls and refreshes the panel icon, which the setCheckedId call
        // below does not do because no listener is attached yet.
        switch (getPaintPerformer().getMode()) {
            case LINE -> {
                binding.secondCheckBox.setChecked(getPaintPerformer().isLineNeedArrow());
                selectMode(R.id.segmentBtnLine);
            }
            case RECT -> selectMode(R.id.segmentBtnRect);
            case OVAL -> selectMode(R.id.segmentBtnOval);
        }

        binding.colorButton.setColor(getPaintPerformer().getBackgroundColor());

        // An id that is not among the known proportions resets the stored id and the ratio to 0;
        // see selectProportion.
        selectProportion(getPaintPerformer().getProportionId());

        SegmentedButton segmentedButton = binding.modeSegmentedButton;
        segmentedButton.setCheckedId(switch (getPaintPerformer().getMode()) {
            case LINE -> R.id.segmentBtnLine;
            case RECT -> R.id.segmentBtnRect;
            case OVAL -> R.id.segmentBtnOval;
        });
        setupListeners();
    }

    @Override
    public View getView() {
        LinearLayout root = binding.getRoot();
        return root;
    }

    public Primitives getPaintPerformer() {
        return paintPerformer;
    }

    /**
     * Must run after the constructor has loaded the widgets. Attaching the SeekBar and CheckBox
     * listeners earlier would make their initial setProgress and setChecked calls push each value
     * straight back into the performer.
     */
    protected final void setupListeners() {
        binding.modeSegmentedButton.setCheckedChangeListener((segmentedButton, checkedId, isChecked) -> {
            if (isChecked) {
                selectMode(checkedId);
            }
        });

        // Anchored on titleButton, so the proportion list opens at the button that shows the
        // current ratio.
        proportionMenu = new PopupMenu(getView().getContext(), binding.titleButton);
        proportionMenu.inflate(R.menu.proportions);
        proportionMenu.setOnMenuItemClickListener(menuItem -> {
            selectProportion(menuItem.getItemId());
            return true;
        });
        binding.titleButton.setOnClickListener(view -> proportionMenu.show());
        binding.alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getPaintPerformer().setStrokeWidth(((float) progress / 60.0f) * ShapeSettingsPanel.Companion.getMaxStrokeWidth());
                updateSizeText();
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Both checkboxes write their flag straight to the performer without any further refresh.
        binding.firstCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> getPaintPerformer().setAntialias(isChecked));
        binding.secondCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> getPaintPerformer().setLineNeedArrow(isChecked));
        // A new dialog is built on every tap, with alpha enabled and seeded with the current fill
        // colour.
        binding.colorButton.setOnClickListener(view -> {
            ColorDialog.ColorDialogFactory colorDialogFactory = ColorDialog.factory;
            Context context = getView().getContext();
            ColorDialog create = colorDialogFactory.create(context);
            create.setAlphaEnabled(true);
            create.setColor(getPaintPerformer().getBackgroundColor());
            create.setColorChangeListener(new ColorListener(this));
            create.show();
        });
    }

    /**
     * Ids other than the three mode buttons leave the mode and the visibility untouched, but the
     * panel icon is still refreshed from the performer's current mode. LINE hides optionsLayout
     * and shows the arrow checkbox; RECT and OVAL do the opposite.
     */
    private void selectMode(int modeId) {
        AppCompatImageButton button = getPaintPerformer().getPanelButton();

        switch (modeId) {
            case R.id.segmentBtnLine:
                getPaintPerformer().setMode(Primitives.Mode.LINE);
                binding.optionsLayout.setVisibility(View.GONE);
                binding.secondCheckBox.setVisibility(View.VISIBLE);
                break;
            case R.id.segmentBtnRect:
                getPaintPerformer().setMode(Primitives.Mode.RECT);
                binding.optionsLayout.setVisibility(View.VISIBLE);
                binding.secondCheckBox.setVisibility(View.GONE);
                break;
            case R.id.segmentBtnOval:
                getPaintPerformer().setMode(Primitives.Mode.OVAL);
                binding.optionsLayout.setVisibility(View.VISIBLE);
                binding.secondCheckBox.setVisibility(View.GONE);
                break;
        }
        if (button != null) {
            button.setImageResource(Companion.getModeIcon(getPaintPerformer().getMode()));
        }
    }

    /**
     * Each ratio is the first number divided by the second, so 2:3 gives 0.6666667 and 3:2 gives
     * 1.5, and the button shows the matching label.
     */
    protected final void selectProportion(int proportionId) {
        getPaintPerformer().setProportionId(proportionId);
        switch (proportionId) {
            case R.id.proportion1_1:
                getPaintPerformer().setProportion(1.0f);
                binding.titleButton.setText("1:1");
                break;
            case R.id.proportion1_2:
                getPaintPerformer().setProportion(0.5f);
                binding.titleButton.setText("1:2");
                break;
            case R.id.proportion1_3:
                getPaintPerformer().setProportion(0.33333334f);
                binding.titleButton.setText("1:3");
                break;
            case R.id.proportion1_4:
                getPaintPerformer().setProportion(0.25f);
                binding.titleButton.setText("1:4");
                break;
            case R.id.proportion2_1:
                getPaintPerformer().setProportion(2.0f);
                binding.titleButton.setText("2:1");
                break;
            case R.id.proportion2_3:
                getPaintPerformer().setProportion(0.6666667f);
                binding.titleButton.setText("2:3");
                break;
            case R.id.proportion3_1:
                getPaintPerformer().setProportion(3.0f);
                binding.titleButton.setText("3:1");
                break;
            case R.id.proportion3_2:
                getPaintPerformer().setProportion(1.5f);
                binding.titleButton.setText("3:2");
                break;
            case R.id.proportion3_4:
                getPaintPerformer().setProportion(0.75f);
                binding.titleButton.setText("3:4");
                break;
            case R.id.proportion4_1:
                getPaintPerformer().setProportion(4.0f);
                binding.titleButton.setText("4:1");
                break;
            case R.id.proportion4_3:
                getPaintPerformer().setProportion(1.3333334f);
                binding.titleButton.setText("4:3");
                break;
            // Any unknown id clears both the stored id and the ratio and restores the default
            // label text.
            default:
                getPaintPerformer().setProportionId(0);
                getPaintPerformer().setProportion(0.0f);
                binding.titleButton.setText(R.string.settings_shape_proportion);
                break;
        }
    }

    /**
     * Formats the float stroke width into pen_settings_size for labelText, next to alphaSeekBar,
     * which here controls stroke width.
     */
    protected final void updateSizeText() {
        String string = getView().getContext().getString(R.string.pen_settings_size);
        String format = String.format(string, Arrays.copyOf(new Object[]{Float.valueOf(getPaintPerformer().getStrokeWidth())}, 1));
        binding.labelText.setText(format);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Read by the seek bar listener to turn progress into a width.
         */
        protected final int getMaxStrokeWidth() {
            return MAX_STROKE_WIDTH;
        }

        public final int getModeIcon(Primitives.Mode mode) {
            return switch (mode) {
                case LINE -> R.drawable.ic_tool_line;
                case RECT -> R.drawable.ic_tool_rect;
                // Any mode other than LINE and RECT, here OVAL, gets the oval icon.
                default -> R.drawable.ic_tool_oval;
            };
        }
    }

    /**
     * Holds the panel so a colour chosen in the dialog updates both the colour button and the
     * performer's background colour.
     */
    static final class ColorListener implements ColorDialog.ColorChangeListener {
        final ShapeSettingsPanel panel;

        ColorListener(ShapeSettingsPanel shapeSettingsPanel) {
            this.panel = shapeSettingsPanel;
        }

        @Override
        public void onColorChanged(int color) {
            panel.binding.colorButton.setColor(color);
            panel.getPaintPerformer().setBackgroundColor(color);
        }
    }

}
