/*
 * Panel with a single tolerance slider bound to a FloodFill performer. Each constructor inflates
 * the layout, finds the slider and label, and attaches the listener. setPaintPerformer loads the
 * tolerance into the slider and label. Moving the slider writes the raw progress back to the
 * performer and refreshes the label.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylador.gifeditor.dataaccess.model.paint.performer.FloodFill;
import com.sylador.pixelmotion.R;

public class FloodFillSettingsView extends InstrumentSettingsView<FloodFill> {
    private SeekBar sbTolerance;
    private TextView tvTolerance;

    public FloodFillSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FloodFillSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloodFillSettingsView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_floodfill_settings, this);
        sbTolerance = (SeekBar) findViewById(R.id.sbTolerance);
        tvTolerance = (TextView) findViewById(R.id.tvTolerance);
        initListeners();
    }

    private void initListeners() {
        sbTolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The progress is stored as the tolerance with no scaling. The listener dereferences
            // paintPerformer, so a performer has to be set before the slider changes.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                paintPerformer.setTolerance(progress);
                updateToleranceInfo();
            }
        });
    }

    /**
     * Shows tolerance as a percentage of 255 using integer arithmetic. For example, 128 gives
     * 12800 / 255 = 50, truncated from about 50.2, and 255 gives 100.
     */
    private void updateToleranceInfo() {
        String text = String.format(
                getContext().getString(R.string.floodfill_settings_tolerance),
                paintPerformer.getTolerance() * 100 / 255);
        tvTolerance.setText(text);
    }

    /**
     * super runs first because setProgress can call onProgressChanged, which reads paintPerformer.
     * The explicit label update covers the case where the progress does not change and no callback
     * fires.
     */
    @Override
    public void setPaintPerformer(FloodFill floodfill) {
        super.setPaintPerformer(floodfill);
        sbTolerance.setProgress(floodfill.getTolerance());
        updateToleranceInfo();
    }
}
