/*
 * Displays the instrument buttons as a horizontally scrolling strip. All buttons go into one inner
 * horizontal LinearLayout. initButtonsWithFactory asks the factory for five buttons in a fixed
 * order: Pencil, Eraser, FloodFill, Primitives, Text. Every performer loads its settings from the
 * same shared preferences group. Pencil starts checked, and each button is added at a fixed square
 * width.
 */
package com.sylador.gifeditor.view.paintview.instruments;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Eraser;
import com.sylador.gifeditor.dataaccess.model.paint.performer.FloodFill;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Pencil;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Primitives;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Text;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.gifeditor.view.paintview.instruments.settings.PrimitivesSettingsView;
import com.sylador.pixelmotion.R;

public class PaintInstrumentsPanel extends HorizontalScrollView {

    /**
     * Name of the shared preferences group that each performer's loadPrefs reads from.
     */
    public static final String RASTER_EDITOR_PREFS_NAME = "raster_editor_prefs";
    /**
     * A HorizontalScrollView accepts only one direct child, so the buttons are added to this
     * layout instead of to the scroll view.
     */
    private LinearLayout llContent;

    public PaintInstrumentsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PaintInstrumentsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintInstrumentsPanel(Context context) {
        super(context);
        init();
    }

    /**
     * Every constructor calls this, so llContent exists before addButton can be used.
     */
    private void init() {
        llContent = new LinearLayout(getContext());
        llContent.setOrientation(LinearLayout.HORIZONTAL);
        addView(llContent);
    }

    public void initButtonsWithFactory(PaintInstrumentsFactory paintInstrumentsFactory, PaintInstrumentsFactory.PaintInstrumentButtonListener listener) {
        SharedPreferences prefs = PMApp.getInstance().getConfig().getSharedPrefsGroup(RASTER_EDITOR_PREFS_NAME);
        PaintInstrumentButton checkedButton = paintInstrumentsFactory.constructInstrumentButton(Pencil.class, listener, prefs);
        // Pencil is preselected by setting its checked state directly, without going through the
        // factory's click handler.
        checkedButton.setChecked(true);
        checkedButton.getPaintPerformer().updateForegroundColor();
        addButton(checkedButton);

        addButton(paintInstrumentsFactory.constructInstrumentButton(Eraser.class, listener, prefs));
        addButton(paintInstrumentsFactory.constructInstrumentButton(FloodFill.class, listener, prefs));

        PaintInstrumentButton primitivesButton = paintInstrumentsFactory.constructInstrumentButton(Primitives.class, listener, prefs);
        // Replaces the factory's default line icon with the icon for the primitives mode that was
        // just restored from prefs.
        primitivesButton.setImageResource(PrimitivesSettingsView.getModeIconResId(
                ((Primitives)primitivesButton.getPaintPerformer()).getMode()));
        addButton(primitivesButton);

        addButton(paintInstrumentsFactory.constructInstrumentButton(Text.class, listener, prefs));
    }

    protected void addButton(PaintInstrumentButton checkedButton) {
        // Each button is a fixed-width square side from resources, fills the strip's height, and
        // is separated by a 2dp left margin.
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.square_button_side_size);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = ScreenUtils.DIP2Pixel(getContext(), 2);
        llContent.addView(checkedButton, lp);
    }


}
