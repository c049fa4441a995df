/*
 * Asks for a new name in a single text field and passes it to an OnRenameListener, which also
 * hears every dismissal because it extends OnDismissListener. The positive button's handler is set
 * in onCreate, so the listener's onRename result decides whether the dialog closes: true closes
 * it, and false keeps it open for another try. setText and enforceSingleLine act on the field
 * built in the constructor and can be called before the dialog is shown.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

public final class RenameDialog extends AlertDialog {
    private EditText renameField;
    private OnRenameListener listener;
    
    private final View.OnClickListener confirmListener;
    
    private final OnDismissListener dismissListener;

    public RenameDialog(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        confirmListener = (v) -> onConfirmClicked(this, v);
        dismissListener = (dialog) -> notifyDismissed(this, dialog);
        setupDialog();
    }

    /**
     * Forwards every dismissal, whether from confirm, cancel, back press or a tap outside, to the
     * listener's onDismiss; nothing is sent when no listener is set.
     */
    private static final void notifyDismissed(RenameDialog this$0, DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        OnRenameListener currentListener = this$0.listener;
        if (currentListener != null) {
            Intrinsics.checkNotNull(currentListener);
            currentListener.onDismiss(dialog);
        }

    }

    private void setupDialog() {
        this.setCancelable(true);
        this.setOnDismissListener(dismissListener);
        this.createRenameField();
        this.setupButtons();
    }

    private void setupButtons() {
        // A Message in place of a listener; the click handler that can keep the dialog open is
        // attached in onCreate.
        this.setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getString(android.R.string.ok), new Message());
        this.setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getString(2131755109), (dialog, which) -> {
            onCancelClicked(this, dialog, which);
        });
    }

    private static final void onCancelClicked(RenameDialog this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // The dialog dismisses itself after this click, and its dismiss listener tells the rename
        // listener once.
    }

    private void createRenameField() {
        this.renameField = new EditText(this.getContext());
        this.setView(renameField);
    }

    /**
     * With no listener the dialog just closes; otherwise it closes only when onRename returns
     * true, so the listener can reject a name and leave it in the field.
     */
    private static final void onConfirmClicked(RenameDialog this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        OnRenameListener currentListener = this$0.listener;
        if (currentListener != null) {
            Intrinsics.checkNotNull(currentListener);
            EditText field = this$0.renameField;
            if (field == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etRename");
                field = null;
            }

            if (currentListener.onRename(field.getText().toString())) {
                this$0.dismiss();
            }
        } else {
            this$0.dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getButton returns the button only after super.onCreate has built the dialog's views.
        this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
    }

    public final void setText( String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        EditText field = this.renameField;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etRename");
            field = null;
        }

        field.setText(text);
    }

    public final void setListener( OnRenameListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    public final void enforceSingleLine() {
        EditText field = this.renameField;
        if (field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etRename");
            field = null;
        }

        field.setSingleLine();
    }

    public interface OnRenameListener extends DialogInterface.OnDismissListener {
        boolean onRename( String newName);
    }
}
