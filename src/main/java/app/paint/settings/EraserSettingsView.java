/*
 * Builds the eraser's tool panel: a seek bar, a checkbox and a title label, kept in step with the
 * Eraser passed in. The constructor copies the eraser's stroke width and antialias flag into the
 * widgets before bindListeners attaches any handlers, so the first setProgress and setChecked
 * calls write nothing back to the eraser. After that, moving the seek bar sets the stroke width
 * and refreshes the label, and toggling the checkbox sets the antialias flag.
 */
package app.paint.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.model.paint.performer.Eraser;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import app.databinding.CheckableSeekRowBinding;

public final class EraserSettingsView implements SettingsView {
    private final CheckableSeekRowBinding binding;
    private final Eraser performer;

    public EraserSettingsView(Context context, Eraser eraser, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(eraser, "paintPerformer");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        this.performer = eraser;
        CheckableSeekRowBinding inflate = CheckableSeekRowBinding.inflate(LayoutInflater.from(context), viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(LayoutInflater.f\u2026(context), parent, false)");
        // binding must be assigned before updateSizeLabel runs, because that method reaches the
        // context through getView, which reads binding.
        this.binding = inflate;
        // The seek bar uses 60 steps for a width of 30. The cast to int drops any fraction of the
        // scaled width.
        this.binding.seekBar.setProgress((int) ((getPerformer().getStrokeWidth() / 30) * 60.0f));
        updateSizeLabel();
        this.binding.checkBox.setChecked(getPerformer().isAntialias());
        bindListeners();
    }

    private static final void onAntialiasChanged(EraserSettingsView eraserSettingsView, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(eraserSettingsView, "this$0");
        eraserSettingsView.getPerformer().setAntialias(isChecked);
    }

    @Override
    public View getView() {
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        return root;
    }

    public Eraser getPerformer() {
        return this.performer;
    }

    public final void bindListeners() {
        this.binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                // This reverses the constructor's scaling: progress 30 gives 30 * (30 / 60f) =
                // 15.0.
                EraserSettingsView.this.getPerformer().setStrokeWidth(30 * (progress / 60.0f));
                EraserSettingsView.this.updateSizeLabel();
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
        this.binding.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onAntialiasChanged(this, compoundButton, isChecked));
    }

    public final void updateSizeLabel() {
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        String string = getView().getContext().getString(R.string.eraser_settings_size);
        Intrinsics.checkNotNullExpressionValue(string, "view.context.getString(R\u2026ing.eraser_settings_size)");
        // The label reads the width back from the eraser, not the raw progress. The width is boxed
        // as a Float and is the only argument to the localized size format.
        String format = String.format(string, Arrays.copyOf(new Object[]{Float.valueOf(getPerformer().getStrokeWidth())}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        this.binding.titleText.setText(format);
    }
}
