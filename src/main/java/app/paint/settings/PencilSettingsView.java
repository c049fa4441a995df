/*
 * Builds the pencil's tool panel and keeps it in step with the Pencil passed in. The widgets are a
 * size seek bar for stroke width, a checkbox for antialias, a segmented button for color mode with
 * a seek bar for the light/dark amount, and a second segmented button for symmetry mode. The
 * constructor copies every current setting into its widget and only then attaches listeners, so
 * this first load writes nothing back to the pencil. Each listener then writes one setting back. A
 * color mode change also calls updateColorVisibility, and a stroke width change refreshes the
 * title label.
 */
package app.paint.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.model.paint.performer.Pencil;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import app.databinding.ShapeSettingsBinding;
import kotlin.NoWhenBranchMatchedException;

public final class PencilSettingsView implements SettingsView {
    /**
     * Companion holder with no members beyond its constructors.
     */
    public static final Companion Companion = new Companion(null);
    private ShapeSettingsBinding binding;
    private final Pencil performer;

    public PencilSettingsView(Context context, Pencil pencil, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(pencil, "paintPerformer");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        this.performer = pencil;
        ShapeSettingsBinding inflate = ShapeSettingsBinding.inflate(LayoutInflater.from(context), viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(LayoutInflater.f\u2026(context), parent, false)");
        // binding is assigned before updateSizeLabel runs, because that method reaches the context
        // through getView.
        this.binding = inflate;
        // The width is scaled to 60 steps for 30 units, and the cast truncates the result to a
        // whole progress step.
        this.binding.sizeSeekBar.setProgress((int) ((getPerformer().getStrokeWidth() / 30) * 60.0f));
        updateSizeLabel();
        this.binding.enabledCheckBox.setChecked(getPerformer().isAntialias());
        Pencil.ColorMode colorMode = getPerformer().getColorMode();
        int colorModeId;
        // Each color mode maps to the segment id that onColorModeChanged maps back. A constant not
        // listed here throws NoWhenBranchMatchedException.
        switch (colorMode) {
            case DEFAULT:
                colorModeId = 2131296371;
                break;
            case LIGHT:
                colorModeId = 2131296382;
                break;
            case DARK:
                colorModeId = 2131296370;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // sizeSegmentedButton holds the color mode choice in this layout.
        this.binding.sizeSegmentedButton.setCheckedId(colorModeId);
        // The amount is kept as a fraction and shown as a percentage: 0.5 gives progress 50.
        this.binding.opacitySeekBar.setProgress((int) (getPerformer().getLightDarkAmount() * 100));
        // This sets the starting visibility of the amount controls from the pencil's color mode,
        // before any listener exists.
        updateColorVisibility();
        Pencil.SymmetryDrawingMode symmetryDrawingMode = getPerformer().getSymmetryDrawingMode();
        int symmetryId;
        // NONE is compared as a single shared instance, while REFLECTION and ROTATION are matched
        // by type. Any other mode throws NoWhenBranchMatchedException.
        if (Intrinsics.areEqual(symmetryDrawingMode, Pencil.SymmetryDrawingMode.NONE.INSTANCE)) {
            symmetryId = 2131296390;
        } else if (symmetryDrawingMode instanceof Pencil.SymmetryDrawingMode.REFLECTION) {
            symmetryId = 2131296522;
        } else {
            if (!(symmetryDrawingMode instanceof Pencil.SymmetryDrawingMode.ROTATION)) {
                throw new NoWhenBranchMatchedException();
            }
            symmetryId = 2131296520;
        }
        // opacitySegmentedButton holds the symmetry choice in this layout.
        this.binding.opacitySegmentedButton.setCheckedId(symmetryId);
        // Listeners are attached only from here on, after every widget has its starting value.
        this.binding.sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                // Progress 30 gives 30 * (30 / 60f) = 15.0, and the label then shows the width
                // read back from the pencil.
                PencilSettingsView.this.getPerformer().setStrokeWidth(30 * (progress / 60.0f));
                PencilSettingsView.this.updateSizeLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }
        });
        this.binding.sizeSegmentedButton.setCheckedChangeListener((button, checkedId, isChecked) -> onColorModeChanged(this, button, checkedId, isChecked));
        this.binding.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                // Progress 50 gives 0.5. This listener refreshes no label.
                PencilSettingsView.this.getPerformer().setLightDarkAmount(progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }
        });
        this.binding.enabledCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onAntialiasChanged(this, compoundButton, isChecked));
        this.binding.opacitySegmentedButton.setCheckedChangeListener((button, checkedId, isChecked) -> onSymmetryChanged(this, button, checkedId, isChecked));
    }

    private static final void onColorModeChanged(PencilSettingsView pencilSettingsView, SegmentedButton segmentedButton, int checkedId, boolean isChecked) {
        Intrinsics.checkNotNullParameter(pencilSettingsView, "this$0");
        // Unchecked events are ignored, so only the newly selected segment sets the mode.
        if (!isChecked) {
            return;
        }
        // An unrecognized id leaves the mode unchanged, but the visibility update below still
        // runs.
        switch (checkedId) {
            case 2131296370:
                pencilSettingsView.getPerformer().setColorMode(Pencil.ColorMode.DARK);
                break;
            case 2131296371:
                pencilSettingsView.getPerformer().setColorMode(Pencil.ColorMode.DEFAULT);
                break;
            case 2131296382:
                pencilSettingsView.getPerformer().setColorMode(Pencil.ColorMode.LIGHT);
                break;
            default:
                break;
        }
        pencilSettingsView.updateColorVisibility();
    }

    private static final void onAntialiasChanged(PencilSettingsView pencilSettingsView, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(pencilSettingsView, "this$0");
        pencilSettingsView.getPerformer().setAntialias(isChecked);
    }

    private static final void onSymmetryChanged(PencilSettingsView pencilSettingsView, SegmentedButton segmentedButton, int checkedId, boolean isChecked) {
        Intrinsics.checkNotNullParameter(pencilSettingsView, "this$0");
        // The mode changes only on the checked event. ROTATION and REFLECTION are built fresh with
        // null arguments on each selection, and an unknown id changes nothing.
        if (isChecked) {
            if (checkedId == 2131296390) {
                pencilSettingsView.getPerformer().setSymmetryDrawingMode(Pencil.SymmetryDrawingMode.NONE.INSTANCE);
            } else if (checkedId == 2131296520) {
                pencilSettingsView.getPerformer().setSymmetryDrawingMode(new Pencil.SymmetryDrawingMode.ROTATION(null));
            } else if (checkedId == 2131296522) {
                pencilSettingsView.getPerformer().setSymmetryDrawingMode(new Pencil.SymmetryDrawingMode.REFLECTION(null, null));
            }
        }
    }

    // The light/dark amount controls only apply to the LIGHT and DARK color modes.
    private final void updateColorVisibility() {
        int visibility;
        if (getPerformer().getColorMode() == Pencil.ColorMode.LIGHT || getPerformer().getColorMode() == Pencil.ColorMode.DARK) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        // The value label and the amount seek bar always share one visibility.
        this.binding.valueText.setVisibility(visibility);
        this.binding.opacitySeekBar.setVisibility(visibility);
    }

    @Override
    public View getView() {
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        return root;
    }

    public Pencil getPerformer() {
        return this.performer;
    }

    /**
     * The label reads the stroke width back from the pencil, so it shows the stored value rather
     * than the raw progress.
     */
    public final void updateSizeLabel() {
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        String string = getView().getContext().getString(R.string.pen_settings_size);
        Intrinsics.checkNotNullExpressionValue(string, "view.context.getString(R.string.pen_settings_size)");
        String format = String.format(string, Arrays.copyOf(new Object[]{Float.valueOf(getPerformer().getStrokeWidth())}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        this.binding.titleText.setText(format);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
