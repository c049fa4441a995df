/*
 * Builds the paste tool panel with two checkboxes bound to the Paste passed in: the second toggles
 * its filter flag and the first its auto-cut flag. The constructor loads both flags and the
 * auto-cut visibility before attaching listeners, so the first setChecked calls write nothing
 * back. Every later change stores the new flag and then calls onPropsChanged on the paste.
 */
package app.paint.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.sylador.pixelmotion.model.paint.performer.Paste;

import kotlin.jvm.internal.Intrinsics;
import app.databinding.CheckBoxPairBinding;

public final class PasteSettingsView implements SettingsView {
    private final CheckBoxPairBinding binding;
    private final Paste performer;

    public PasteSettingsView(Context context, Paste paste, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(paste, "paintPerformer");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        this.performer = paste;
        CheckBoxPairBinding inflate = CheckBoxPairBinding.inflate(LayoutInflater.from(context), viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(LayoutInflater.f\u2026(context), parent, false)");
        this.binding = inflate;
        this.binding.secondCheckBox.setChecked(getPerformer().getFilter());
        this.binding.firstCheckBox.setChecked(getPerformer().getPerformAutoCut());
        // Auto-cut is hidden when the paste was started from the paste button and shown otherwise.
        this.binding.firstCheckBox.setVisibility(getPerformer().getActivatedByPasteButton() ? View.GONE : View.VISIBLE);
        // Listeners are attached only after both checkboxes hold the paste's current values.
        this.binding.secondCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onFilterChanged(this, compoundButton, isChecked));
        this.binding.firstCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onAutoCutChanged(this, compoundButton, isChecked));
    }

    private static final void onFilterChanged(PasteSettingsView pasteSettingsView, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(pasteSettingsView, "this$0");
        pasteSettingsView.getPerformer().setFilter(isChecked);
        // onPropsChanged runs after the setter, so it sees the new filter value.
        pasteSettingsView.getPerformer().onPropsChanged();
    }

    private static final void onAutoCutChanged(PasteSettingsView pasteSettingsView, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(pasteSettingsView, "this$0");
        pasteSettingsView.getPerformer().setPerformAutoCut(isChecked);
        // Same order as the filter handler: the setter runs first, then the notification.
        pasteSettingsView.getPerformer().onPropsChanged();
    }

    @Override
    public View getView() {
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        return root;
    }

    public Paste getPerformer() {
        return this.performer;
    }

    /**
     * Re-applies the constructor's visibility rule from the paste's current activatedByPasteButton
     * flag. The checkbox's checked state is left as it is.
     */
    public final void updateAutoCutVisibility() {
        this.binding.firstCheckBox.setVisibility(getPerformer().getActivatedByPasteButton() ? View.GONE : View.VISIBLE);
    }
}
