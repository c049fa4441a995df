/*
 * Panel for a Pencil's brush size and antialias setting. The constructor runs three overridable
 * hooks in order, inflateLayout, findViews and initListeners, so a subclass can swap the layout
 * and add widgets. setPaintPerformer pushes the performer's state into the widgets, and the
 * listeners push user changes back into the performer.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Pencil;
import com.sylador.pixelmotion.R;

public class PencilSettingsView extends InstrumentSettingsView<Pencil> {

    protected SeekBar sbBrushSize;
    protected CheckBox cbAntialias;
    /**
     * Progress is divided by this and multiplied by MAX_BRUSH_SIZE, so each slider step is 0.5 px
     * and progress 60 means width 30.
     */
    private static final float MAX_SEEKBAR_VALUE = 60.0f;
    protected static final int MAX_BRUSH_SIZE = 30;
    protected TextView tvBrushSize;

    public PencilSettingsView(Context context) {
        super(context);
        init();
    }

    public PencilSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Order matters: findViews needs the inflated layout, and initListeners needs the found views.
     */
    private void init() {
        inflateLayout();
        findViews();
        initListeners();
    }

    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_pen_settings, this);
    }

    protected void findViews() {
        sbBrushSize = (SeekBar) findViewById(R.id.sbBrushSize);
        cbAntialias = (CheckBox) findViewById(R.id.cbAntialias);
        tvBrushSize = (TextView) findViewById(R.id.tvBrushSize);
    }

    protected void initListeners() {
        sbBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 17 gives 17 / 60 * 30 = 8.5.
                paintPerformer.setStrokeWidth((float)progress / MAX_SEEKBAR_VALUE * MAX_BRUSH_SIZE);
                updateBrushSizeInfo();
            }
        });
        cbAntialias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paintPerformer.setAntialias(isChecked);
            }
        });
    }

    @Override
    public void setPaintPerformer(Pencil pencil) {
        super.setPaintPerformer(pencil);
        // Inverse of the listener's mapping, with truncation. A width of 8.7 gives 17.4, which
        // becomes 17. If that changes the progress, the listener then writes 8.5 back to the
        // pencil.
        sbBrushSize.setProgress((int)(pencil.getStrokeWidth() / (float)MAX_BRUSH_SIZE * MAX_SEEKBAR_VALUE));
        updateBrushSizeInfo();
        cbAntialias.setChecked(pencil.isAntialias());
    }

    /**
     * The format string receives the width as a float.
     */
    protected void updateBrushSizeInfo() {
        String text = String.format(
                getContext().getString(R.string.pen_settings_size),
                paintPerformer.getStrokeWidth());
        tvBrushSize.setText(text);
    }
}
