/*
 * Collects a new project's name, frame width, frame height and background color, then hands them
 * to an OnConfirmListener. The constructor inflates the form, fills it from the new_project_config
 * preferences saved by the last confirm, and adds the buttons. onCreate then replaces the positive
 * button's click handler, so a failed check keeps the dialog open. onConfirmClicked checks the
 * name against ProjectStorage and the sizes against the MemoryBudget limit, showing a toast for
 * the first problem found. Only a fully valid entry is saved back to the preferences before the
 * dialog closes and the listener is called.
 */
package app.dialog;

import app.frame.Document;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fedir.segmentedbutton.SegmentedButton;
import com.sylador.pixelmotion.PMApp;
import com.sylador.pixelmotion.singleton.ProjectStorage;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;
import app.util.MemoryBudget;

public final class NewProjectDialog extends AlertDialog {
    public static final Companion Companion = new Companion(null);
    /**
     * Supplies the default name and the lookup that rejects names already in use.
     */
    private final ProjectStorage projectStorage;
    private EditText projectNameField;
    private EditText frameWidthField;
    private EditText frameHeightField;
    private SegmentedButton backgroundButtons;
    /**
     * Null until setListener is called; a confirm with no listener still saves and closes.
     */
    private OnConfirmListener listener;

    private final View.OnClickListener confirmListener;
    private final OnDismissListener dismissListener;

    public NewProjectDialog(Context context, ProjectStorage projectStorage) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(projectStorage, "projectStorage");
        
        this.projectStorage = projectStorage;
        
        confirmListener = (v) -> onConfirmClicked(this, context, v);
        dismissListener = (dialog) -> onDismissed(dialog);
        setTitle(2131755202);
        setCancelable(true);
        setOnDismissListener(dismissListener);
        // The order matters: inflateContent assigns the fields that loadSavedConfig writes to, and
        // each field read throws if the field is still unassigned.
        inflateContent();
        loadSavedConfig();
        setupButtons();
    }

    private void loadSavedConfig() {
        SharedPreferences config = PMApp.getInstance().getConfig().getPreferences("new_project_config");
        TextView widthField = frameWidthField;
        if (widthField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etFrameWidth");
        }
        // Defaults of 32 by 32 apply until a project has been confirmed once.
        widthField.setText(String.valueOf(config.getInt("width", 32)));
        TextView heightField = frameHeightField;
        if (heightField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etFrameHeight");
        }
        heightField.setText(String.valueOf(config.getInt("height", 32)));
        // A saved black reads back as neither white nor transparent, so it selects the third
        // segment, which onConfirmClicked turns back into black.
        int background = config.getInt("background", Color.TRANSPARENT);
        SegmentedButton buttons = this.backgroundButtons;
        if (buttons == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sbBackground");
        }
        // White and transparent have their own segments; any other color selects the remaining one.
        buttons.setCheckedId(background != Color.WHITE
                ? background != Color.TRANSPARENT ? 2131296363 : 2131296364
                : 2131296365);
    }

    private void setupButtons() {
        // The positive button gets a Message instead of a listener; its real handler is set in
        // onCreate, after the buttons exist, so the dialog does not close on its own when
        // validation fails.
        this.setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getString(2131755200), new Message());
        this.setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getString(2131755109),  (dialog, which) -> {
            onCancelClicked(this, dialog, which);
        });
    }

    private static final void onCancelClicked(NewProjectDialog this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Routes cancel through the same handler that runs on any dismissal.
        this$0.dismissListener.onDismiss(this$0);
    }

    private void inflateContent() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(2131492905, null);
        this.setView(view);
        View found = view.findViewById(2131296479);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.etProjectName)");
        this.projectNameField = (EditText) found;
     
        found = view.findViewById(2131296476);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.etFrameWidth)");
        this.frameWidthField = (EditText) found;
        
        found = view.findViewById(2131296475);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.etFrameHeight)");
        this.frameHeightField = (EditText) found;
        
        found = view.findViewById(2131296679);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.sbBackground)");
        this.backgroundButtons = (SegmentedButton) found;
        
        EditText nameField = this.projectNameField;
        if (nameField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etProjectName");
        }

        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // Prefilled with a name from ProjectStorage, with the cursor then placed after its last
        // character so typing appends to it.
        nameField.setText(this.projectStorage.createDefaultProjectName(context));
        nameField = this.projectNameField;
        if (nameField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etProjectName");
        }
        nameField.setSelection(nameField.getText().length());
    }

    private static final void onConfirmClicked(NewProjectDialog this$0, Context $context, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($context, "$context");
        
        EditText nameField = this$0.projectNameField;
        if (nameField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etProjectName");
        }

        String name = nameField.getText().toString();
        // A name already held by ProjectStorage focuses the name field and shows a toast; the
        // dialog stays open.
        Document existing = this$0.projectStorage.findItemByName(name);
        // Starts as transparent, which is kept when the transparent segment is checked.
        int background = Color.TRANSPARENT;
        if (existing != null) {
            EditText focusField = this$0.projectNameField;
            if (focusField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etProjectName");
            }

            focusField.requestFocus();
            Toast.makeText($context, 2131755207, Toast.LENGTH_SHORT).show();
            return;
        }

        EditText widthField = this$0.frameWidthField;
        if (widthField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etFrameWidth");
        }

        CharSequence widthText = widthField.getText();
        Intrinsics.checkNotNullExpressionValue(widthText, "etFrameWidth.text");
        // An empty width or height falls through to the toast at the end of this method.
        if (widthText.length() != 0) {
            EditText heightField = this$0.frameHeightField;
            if (heightField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etFrameHeight");
            }

            CharSequence heightText = heightField.getText();
            Intrinsics.checkNotNullExpressionValue(heightText, "etFrameHeight.text");
            if (heightText.length() != 0) {
                // toLongOrNull gives null for text that is not a whole number, such as 12.5 or
                // abc, and null ends the check here.
                Long parsedWidth = StringsKt.toLongOrNull(widthField.getText().toString());
                if (parsedWidth != null) {
                    long frameWidth = parsedWidth;
                    Long parsedHeight = StringsKt.toLongOrNull(heightField.getText().toString());
                    if (parsedHeight != null) {
                        long frameHeight = parsedHeight;
                        // Zero in either size shows its own toast.
                        if (frameWidth != 0L && frameHeight != 0L) {
                            // The largest allowed size for each side, taken from MemoryBudget for
                            // this context; with a limit of 1024, 1024 by 600 passes, while 2000
                            // by 600 shows the toast naming 1024.
                            long maxFrameSize = MemoryBudget.Companion.calculateCacheSize($context);
                            if (frameWidth <= maxFrameSize && frameHeight <= maxFrameSize) {
                                SegmentedButton buttons = this$0.backgroundButtons;
                                if (buttons == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("sbBackground");
                                }

                                // Transparent keeps the initial value, the white segment gives
                                // white, and any other checked segment gives black.
                                if (buttons.getCheckedId() != 2131296364) {
                                    if (buttons.getCheckedId() == 2131296365) {
                                        background = Color.WHITE;
                                    } else {
                                        background = Color.BLACK;
                                    }
                                }

                                int width = (int) frameWidth;
                                int height = (int) frameHeight;
                                // Saving comes first so the next dialog opens with these values;
                                // dismiss then runs before the listener receives the name, size
                                // and color.
                                this$0.saveConfig(width, height, background);
                                this$0.dismiss();
                                OnConfirmListener callback = this$0.listener;
                                if (callback != null) {
                                    callback.onConfirm(name, width, height, background);
                                }
                                return;
                            }
                            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                            String template = $context.getString(2131755206);
                            Intrinsics.checkNotNullExpressionValue(template, "context.getString(R.stri…g_wrong_frame_size_toast)");
                            // The limit is formatted into the string resource's template as its
                            // only argument.
                            String message = String.format(template, Arrays.copyOf(new Object[]{maxFrameSize}, 1));
                            Intrinsics.checkNotNullExpressionValue(message, "format(format, *args)");
                            Toast.makeText($context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText($context, $context.getString(2131755205), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
        Toast.makeText($context, $context.getString(2131755204), Toast.LENGTH_SHORT).show();
    }

    private static final void onDismissed(DialogInterface dialogInterface) {
        
    }

    /**
     * Writes the same three keys that loadSavedConfig reads; apply updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    protected final void saveConfig(int frameWidth, int frameHeight, int background) {
        SharedPreferences.Editor editor = PMApp.getInstance().getConfig().getPreferences("new_project_config").edit();
        editor.putInt("width", frameWidth);
        editor.putInt("height", frameHeight);
        editor.putInt("background", background);
        editor.apply();
    }

    
    public final void setListener( OnConfirmListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getButton only returns a button once super.onCreate has built the dialog's views, which
        // is why the confirm handler is attached here.
        this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
    }

    public static interface OnConfirmListener {
        void onConfirm( String name, int width, int height, int bgColor);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion( DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
