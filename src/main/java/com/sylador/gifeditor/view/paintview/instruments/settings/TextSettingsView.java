/*
 * Hosts the controls for a Text paint performer: the inflated layout supplies a text size slider,
 * an antialias box, a button that opens a text-edit dialog, and popup menus for typeface and
 * alignment. Each control's listener writes straight to the performer, while setPaintPerformer
 * pushes a performer's current values back into the controls. init must run inflate, find, then
 * listeners, because each step uses what the previous one produced.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Text;
import com.sylador.gifeditor.dialog.RenameDialog;
import com.sylador.pixelmotion.R;

public class TextSettingsView extends InstrumentSettingsView<Text> {
    /**
     * Span of sizes above the minimum of 5 that the slider covers, so a full slider gives 5 + 145
     * = 150.
     */
    protected static final float MAX_TEXT_SIZE = 145;

    private SeekBar sbTextSize;
    private CheckBox cbAntialias;
    private TextView tvTextSize;
    private Button btnText;
    private Button btnAlign;
    private PopupMenu alignMenu;
    private Button btnTypeface;
    private PopupMenu typefaceMenu;
    private LinearLayout llAlign;

    public TextSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextSettingsView(Context context) {
        super(context);
        init();
    }

    /**
     * Inflation comes first because findViews looks up children of the inflated layout, and
     * initListeners dereferences the found fields.
     */
    private void init() {
        inflateLayout();
        findViews();
        initListeners();
    }

    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_text_settings, this);
    }

    protected void findViews() {
        sbTextSize = (SeekBar) findViewById(R.id.sbTextSize);
        cbAntialias = (CheckBox) findViewById(R.id.cbAntialias);
        tvTextSize = (TextView) findViewById(R.id.tvTextSize);
        btnText = (Button) findViewById(R.id.btnText);
        btnTypeface = (Button)  findViewById(R.id.btnTypeface);
        llAlign = (LinearLayout)  findViewById(R.id.llAlign);
        btnAlign = (Button) findViewById(R.id.btnAlign);
    }


    protected void initListeners() {
        btnText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RenameDialog dialog = new RenameDialog(getContext());
                dialog.setTitle(R.string.text_settings_text_dlg_title);
                // The dialog starts from the performer's current text, so this path relies on
                // setPaintPerformer having been called first.
                dialog.setInitialText(getPaintPerformer().getText());
                dialog.setListener(new RenameDialog.RenameListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                    @Override
                    public boolean approveText(String newText) {
                        btnText.setText(newText);
                        getPaintPerformer().setText(newText);
                        // The alignment row is recomputed after every edit because whether it
                        // shows depends on the performer's multiline state after the new text is
                        // stored.
                        llAlign.setVisibility(getPaintPerformer().isMultiline() ? VISIBLE : GONE);
                        return true;
                    }
                });
                dialog.show();
            }
        });
        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seek bar range 0..150 maps to text size 5..150
                paintPerformer.setTextSize(5 + (progress / 150f * MAX_TEXT_SIZE));
                updateTextSizeInfo();
            }
        });
        // Both popup menus are built once here, anchored to their buttons, and reused on every
        // click.
        typefaceMenu = new PopupMenu(getContext(), btnTypeface);
        typefaceMenu.inflate(R.menu.text_typeface);
        typefaceMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item title serves as both the button label and the typeface name stored on
                // the performer.
                String name = item.getTitle().toString();
                btnTypeface.setText(name);
                paintPerformer.setTypeface(name);
                return true;
            }
        });
        btnTypeface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                typefaceMenu.show();
            }
        });
        cbAntialias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paintPerformer.setAntialias(isChecked);
            }
        });
        alignMenu = new PopupMenu(this.getContext(), btnAlign);
        alignMenu.inflate(R.menu.text_align);
        alignMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String name = item.getTitle().toString();
                // The label is updated before the id switch, so an item id not listed below
                // changes the label but leaves the performer's alignment as it was.
                btnAlign.setText(name);
                switch (item.getItemId()) {
                    case R.id.itLeft:
                        paintPerformer.setAlign(Text.Align.LEFT);
                        break;
                    case R.id.itCenter:
                        paintPerformer.setAlign(Text.Align.CENTER);
                        break;
                    case R.id.itRight:
                        paintPerformer.setAlign(Text.Align.RIGHT);
                        break;
                }
                return true;
            }
        });
        btnAlign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alignMenu.show();
            }
        });
    }

    @Override
    public void setPaintPerformer(Text text) {
        // The superclass call must precede the control updates, because setProgress and setChecked
        // can fire the listeners above, which write to the performer.
        super.setPaintPerformer(text);
        // Inverse of the slider mapping, truncated to int: size 77.5 gives (72.5 / 145) * 150 =
        // 75. Size 10 gives 5.17, truncated to 5; if that changes the progress, the listener then
        // stores 5 + 5 / 150 * 145 ≈ 9.83.
        sbTextSize.setProgress((int) ((text.getTextSize() - 5) / MAX_TEXT_SIZE * 150));
        updateTextSizeInfo();
        cbAntialias.setChecked(text.isAntialias());
        btnText.setText(text.getText());
        btnTypeface.setText(text.getTypeface());
        llAlign.setVisibility(text.isMultiline() ? VISIBLE : GONE);
    }

    protected void updateTextSizeInfo() {
        // The size is cast to int before formatting, so 77.5 is shown as 77.
        String text = String.format(getContext().getString(R.string.text_settings_text_size), (int)paintPerformer.getTextSize());
        tvTextSize.setText(text);
    }

}
