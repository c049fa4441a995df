/*
 * Builds the flood-fill tool panel: a seek bar for tolerance, a segmented button for fill mode,
 * and a title label that shows the tolerance as a percentage, all bound to the FloodFill passed
 * in. The constructor loads the current tolerance and mode into the widgets first and attaches
 * listeners last, so loading writes nothing back. After that, the seek bar sends each progress
 * value to setTolerance and refreshes the label. A segment change turns the checked id into a mode
 * number and stores it on the performer.
 */
package app.paint.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.model.paint.performer.FloodFill;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import app.databinding.SegmentedSeekBinding;

public final class FloodFillSettingsView implements SettingsView {
    private final SegmentedSeekBinding binding;
    private final FloodFill performer;

    public FloodFillSettingsView(Context context, FloodFill floodFill, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(floodFill, "paintPerformer");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        this.performer = floodFill;
        SegmentedSeekBinding inflate = SegmentedSeekBinding.inflate(LayoutInflater.from(context), viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(LayoutInflater.f\u2026(context), parent, false)");
        this.binding = inflate;
        // Progress takes the raw tolerance value with no scaling, and the listener writes progress
        // back unchanged.
        this.binding.seekBar.setProgress(getPerformer().getToleranceValue());
        updateToleranceLabel();
        SegmentedButton segmentedButton = this.binding.segmentedButton;
        int mode = getPerformer().getMode();
        // Modes 0 and 1 each select their own segment id. Any other mode falls through to a third
        // id, and onModeChanged reverses this same mapping.
        segmentedButton.setCheckedId(mode != 0 ? mode != 1 ? 2131296507 : 2131296526 : 2131296510);
        bindListeners();
    }

    /**
     * Static bridge that lets the anonymous seek bar listener call the private
     * updateToleranceLabel.
     */
    public static final void access$updateToleranceLabel(FloodFillSettingsView floodFillSettingsView) {
        floodFillSettingsView.updateToleranceLabel();
    }

    private static final void onModeChanged(FloodFillSettingsView floodFillSettingsView, SegmentedButton segmentedButton, int checkedId, boolean isChecked) {
        Intrinsics.checkNotNullParameter(floodFillSettingsView, "this$0");
        floodFillSettingsView.getPerformer().getMode();
        // This reverses the constructor's mapping: the two known ids give modes 0 and 1, and every
        // other checked id becomes mode 2.
        floodFillSettingsView.getPerformer().setMode(checkedId != 2131296510 ? checkedId != 2131296526 ? 2 : 1 : 0);
    }

    private final void bindListeners() {
        this.binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                FloodFillSettingsView.this.getPerformer().setTolerance(progress);
                FloodFillSettingsView.access$updateToleranceLabel(FloodFillSettingsView.this);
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
        this.binding.segmentedButton.setCheckedChangeListener((segmentedButton, checkedId, isChecked) -> onModeChanged(this, segmentedButton, checkedId, isChecked));
    }

    private final void updateToleranceLabel() {
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        // The percentage is an integer, so the division truncates: tolerance 128 gives 12800 / 255
        // = 50.
        String string = getView().getContext().getString(2131755144);
        Intrinsics.checkNotNullExpressionValue(string, "view.context.getString(R\u2026dfill_settings_tolerance)");
        // Shows the 0..255 tolerance as a percentage.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf((getPerformer().getToleranceValue() * 100) / 255)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        this.binding.titleText.setText(format);
    }

    @Override
    public View getView() {
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        return root;
    }

    public FloodFill getPerformer() {
        return this.performer;
    }
}
