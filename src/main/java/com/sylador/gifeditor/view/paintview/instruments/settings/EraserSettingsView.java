/*
 * Settings panel for an eraser that reuses the pencil panel's brush size slider and antialias
 * checkbox, swaps in its own layout, and adds an erase-alpha checkbox and a background colour
 * button. The parent constructor calls the overridden inflateLayout, findViews and initListeners,
 * so they run before this class's constructor body. The two new fields have no initializers, so
 * the values set there are kept. The performer is cast to Eraser in several places, so the panel
 * only works when handed an Eraser.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Eraser;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Pencil;
import com.sylador.gifeditor.view.ColorIndicatorButton;
import com.sylador.gifeditor.view.colordialog.ColorPickerDialog;
import com.sylador.pixelmotion.R;

public class EraserSettingsView extends PencilSettingsView {
    private CheckBox cbEraseAlpha;
    private ColorIndicatorButton cibBackground;

    public EraserSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EraserSettingsView(Context context) {
        super(context);
    }

    /**
     * Replaces the pencil layout. super.findViews runs against this layout, and the parent's
     * listeners dereference the size slider, antialias box and size label, so this layout has to
     * contain those ids as well as the eraser ones.
     */
    @Override
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_eraser_settings, this);
    }

    @Override
    protected void findViews() {
        super.findViews();
        cbEraseAlpha = (CheckBox) findViewById(R.id.cbEraseAlpha);
        cibBackground = (ColorIndicatorButton) findViewById(R.id.cibBackground);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Writes the flag straight to the performer. It also fires when setPaintPerformer calls
        // setChecked, which writes the same value back.
        cbEraseAlpha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((Eraser)paintPerformer).setEraseAlpha(isChecked);
            }
        });
        cibBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click. The alpha slider is hidden and the dialog
                // opens on the eraser's current background colour. Each change updates the
                // indicator and the eraser at once, with no confirm step.
                ColorPickerDialog colorDlg = ColorPickerDialog.create(getContext());
                colorDlg.setAlphaSliderVisible(false);
                colorDlg.setHexValueEnabled(true);
                colorDlg.setColor(((Eraser)paintPerformer).getBackgroundColor());
                colorDlg.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        cibBackground.setColor(color);
                        ((Eraser)paintPerformer).setBackgroundColor(color);
                    }

                });
                colorDlg.show();
            }
        });
    }

    /**
     * Same as the parent but with the eraser's own format string. The stroke width is passed as a
     * float.
     */
    @Override
    protected void updateBrushSizeInfo() {
        String text = String.format(
                getContext().getString(R.string.eraser_settings_size),
                paintPerformer.getStrokeWidth());
        tvBrushSize.setText(text);
    }

    /**
     * super stores the performer and syncs the size and antialias widgets first. The eraser-only
     * widgets are then loaded from the same object.
     */
    @Override
    public void setPaintPerformer(Pencil pencil) {
        super.setPaintPerformer(pencil);
        Eraser eraser = (Eraser) pencil;
        cbEraseAlpha.setChecked(eraser.isEraseAlpha());
        cibBackground.setColor(eraser.getBackgroundColor());
    }
}
