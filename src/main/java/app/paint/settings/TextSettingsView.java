/*
 * Builds the text tool panel and binds it to the Text passed in. The widgets are a seek bar for
 * text size, an antialias checkbox, a button that opens a rename dialog to edit the text, and two
 * buttons that open popup menus for typeface and alignment. The constructor copies the current
 * values into the widgets, then bindListeners attaches handlers and creates both popup menus, so
 * the menu fields stay null until that call. Menu picks and dialog results update both the button
 * label and the Text. A text edit also re-reads the multiline state to show or hide the options
 * row.
 */
package app.paint.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.model.paint.performer.Text;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import app.databinding.ToolOptionsBinding;
import app.dialog.RenameDialog;

public final class TextSettingsView implements SettingsView {
    public static final Companion Companion = new Companion(null);
    /**
     * Assigned once in the constructor. The nested TextInputListener reaches it through
     * access$getBinding$p.
     */
    private ToolOptionsBinding binding;
    /**
     * Both menus are created in bindListeners and anchored to their buttons, and the click
     * handlers assert that they are non-null.
     */
    private PopupMenu alignMenu;
    private PopupMenu typefaceMenu;
    private final Text performer;

    public TextSettingsView(Context context, Text paintPerformer, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(paintPerformer, "paintPerformer");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        this.performer = paintPerformer;
        ToolOptionsBinding inflate = ToolOptionsBinding.inflate(LayoutInflater.from(context), viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(LayoutInflater.f\u2026(context), parent, false)");
        this.binding = inflate;
        // This reverses the listener's mapping: size 77.5 gives (72.5 / 145) * 150 = 75, and the
        // cast makes it an int.
        this.binding.valueSeekBar.setProgress((int) (((getPerformer().getTextSize() - 5) / 145.0f) * 150));
        updateSizeLabel();
        this.binding.enabledCheckBox.setChecked(getPerformer().isAntialias());
        // The text and typeface button labels start from the performer's current values. The align
        // button's label is not set here.
        this.binding.secondButton.setText(getPerformer().getText());
        this.binding.thirdButton.setText(getPerformer().getTypeface());
        // The extra options row is visible only for multiline text and hidden otherwise.
        // It is checked again after each rename.
        this.binding.optionsLayout.setVisibility(getPerformer().isMultiline() ? View.VISIBLE : View.GONE);
        // Listeners come last, so the setProgress and setChecked calls above write nothing back.
        bindListeners();
    }

    /**
     * Static bridges that expose the private binding and the size-label refresh to the nested and
     * anonymous listener classes.
     */
    public static final ToolOptionsBinding access$getBinding$p(TextSettingsView textSettingsView) {
        return textSettingsView.binding;
    }

    public static final void access$refreshSizeLabel(TextSettingsView textSettingsView) {
        textSettingsView.updateSizeLabel();
    }

    private final void bindListeners() {
        this.binding.secondButton.setOnClickListener(view -> onTextButtonClick(this, view));
        this.binding.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                // Maps progress 0..150 onto text sizes 5..150.
                TextSettingsView.this.getPerformer().setTextSize((progress / 150.0f) * 145 + 5);
                // Progress 75 gives 75 / 150 * 145 + 5 = 77.5. The label then shows 77, because
                // updateSizeLabel truncates to int.
                TextSettingsView.access$refreshSizeLabel(TextSettingsView.this);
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
        // Each menu takes its context from the inflated root, which works because binding is
        // already assigned, and uses its button as the anchor.
        this.typefaceMenu = new PopupMenu(getView().getContext(), this.binding.thirdButton);
        this.typefaceMenu.inflate(2131558409);
        this.typefaceMenu.setOnMenuItemClickListener(menuItem -> onTypefaceSelected(this, menuItem));
        this.binding.thirdButton.setOnClickListener(view -> onTypefaceButtonClick(this, view));
        this.binding.enabledCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onAntialiasChanged(this, compoundButton, isChecked));
        this.alignMenu = new PopupMenu(getView().getContext(), this.binding.firstButton);
        this.alignMenu.inflate(2131558408);
        this.alignMenu.setOnMenuItemClickListener(menuItem -> onAlignSelected(this, menuItem));
        this.binding.firstButton.setOnClickListener(view -> onAlignButtonClick(this, view));
    }

    private static final void onTextButtonClick(TextSettingsView this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Context context = this$0.getView().getContext();
        Intrinsics.checkNotNullExpressionValue(context, "view.context");
        RenameDialog renameDialog = new RenameDialog(context);
        renameDialog.setTitle(2131755326);
        renameDialog.setText(this$0.getPerformer().getText());
        // The listener writes the entered text into the button and the Text, and refreshes the
        // options row.
        renameDialog.setListener(new TextInputListener(this$0));
        renameDialog.show();
    }

    /**
     * Uses the menu item's title as the typeface name, shows it on the button, and returns true to
     * mark the click as handled.
     */
    private static final boolean onTypefaceSelected(TextSettingsView this$0, MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String valueOf = String.valueOf(menuItem.getTitle());
        this$0.binding.thirdButton.setText(valueOf);
        this$0.getPerformer().setTypeface(valueOf);
        return true;
    }

    private static final void onTypefaceButtonClick(TextSettingsView this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        PopupMenu popupMenu = this$0.typefaceMenu;
        Intrinsics.checkNotNull(popupMenu);
        popupMenu.show();
    }

    private static final void onAntialiasChanged(TextSettingsView this$0, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.getPerformer().setAntialias(isChecked);
    }

    /**
     * The button always takes the item's title, but the alignment changes only for the three known
     * item ids. Returning true marks the click as handled.
     */
    private static final boolean onAlignSelected(TextSettingsView this$0, MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String valueOf = String.valueOf(menuItem.getTitle());
        this$0.binding.firstButton.setText(valueOf);
        int itemId = menuItem.getItemId();
        if (itemId == 2131296545) {
            this$0.getPerformer().setAlign(Text.Align.LEFT);
        } else if (itemId == 2131296544) {
            this$0.getPerformer().setAlign(Text.Align.CENTER);
        } else if (itemId == 2131296547) {
            this$0.getPerformer().setAlign(Text.Align.RIGHT);
        }
        return true;
    }

    private static final void onAlignButtonClick(TextSettingsView this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        PopupMenu popupMenu = this$0.alignMenu;
        Intrinsics.checkNotNull(popupMenu);
        popupMenu.show();
    }

    /**
     * The text size is cast to int, so a fractional size is shown truncated.
     */
    private final void updateSizeLabel() {
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        String string = getView().getContext().getString(R.string.text_settings_text_size);
        Intrinsics.checkNotNullExpressionValue(string, "view.context.getString(R\u2026.text_settings_text_size)");
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf((int) getPerformer().getTextSize())}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        this.binding.titleText.setText(format);
    }

    @Override
    public View getView() {
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        return root;
    }

    public Text getPerformer() {
        return this.performer;
    }

    /**
     * Receives the rename dialog's result. Dismissing the dialog changes nothing.
     */
    public static final class TextInputListener implements RenameDialog.OnRenameListener {
        final TextSettingsView this$0;

        TextInputListener(TextSettingsView textSettingsView) {
            this.this$0 = textSettingsView;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        }

        @Override
        public boolean onRename(String str) {
            Intrinsics.checkNotNullParameter(str, "string");
            // The button label is updated before the Text, with the same string.
            TextSettingsView.access$getBinding$p(this.this$0).secondButton.setText(str);
            this.this$0.getPerformer().setText(str);
            // isMultiline is read after setText, so the visibility reflects the Text after the
            // update.
            TextSettingsView.access$getBinding$p(this.this$0).optionsLayout.setVisibility(this.this$0.getPerformer().isMultiline() ? View.VISIBLE : View.GONE);
            // Returns true for every string, including an empty one.
            return true;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
