/*
 * Builds the instrument toolbar buttons, each holding a freshly created paint performer, and
 * records them in a map keyed by performer class. The same map drives radio-style selection in the
 * click handler, the checked-button lookup, and the button handed to each settings view. A button
 * must therefore be constructed for a performer's class before getInstrumentSettingsView is asked
 * for that performer. Settings views and action mode controllers are chosen by testing the
 * performer's type. Click outcomes are reported through PaintInstrumentButtonListener.
 */
package com.sylador.gifeditor.view.paintview.instruments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Eraser;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Eyedropper;
import com.sylador.gifeditor.dataaccess.model.paint.performer.FloodFill;
import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Pencil;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Primitives;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Text;
import com.sylador.gifeditor.utils.ActionModeAdapter;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.gifeditor.view.paintview.PaintView;
import com.sylador.gifeditor.view.paintview.instruments.actionmode.InstrumentActionModeController;
import com.sylador.gifeditor.view.paintview.instruments.actionmode.PrimitivesActionModeController;
import com.sylador.gifeditor.view.paintview.instruments.actionmode.TextActionModeController;
import com.sylador.gifeditor.view.paintview.instruments.settings.EraserSettingsView;
import com.sylador.gifeditor.view.paintview.instruments.settings.EyedropperSettingsView;
import com.sylador.gifeditor.view.paintview.instruments.settings.FloodFillSettingsView;
import com.sylador.gifeditor.view.paintview.instruments.settings.InstrumentSettingsView;
import com.sylador.gifeditor.view.paintview.instruments.settings.PencilSettingsView;
import com.sylador.gifeditor.view.paintview.instruments.settings.PrimitivesSettingsView;
import com.sylador.gifeditor.view.paintview.instruments.settings.TextSettingsView;
import com.sylador.pixelmotion.R;

import java.util.HashMap;
import java.util.Map;

public class PaintInstrumentsFactory {
    /**
     * One button per performer class. Constructing a second button for the same class replaces the
     * first entry, so the older button drops out of selection clearing and of getCheckedButton.
     */
    private HashMap<Class<? extends PaintPerformer>, PaintInstrumentButton> buttons = new HashMap<>();

    private Activity context;

    public PaintInstrumentsFactory(Activity context) {
        this.context = context;
    }

    public PaintInstrumentButton constructInstrumentButton(Class<? extends PaintPerformer> performerClass,
                                                           final PaintInstrumentButtonListener listener,
                                                           SharedPreferences prefs) {
        final PaintInstrumentButton button = new PaintInstrumentButton(this.context);
        // The button is registered before its performer is attached, so the map holds it from the
        // start.
        buttons.put(performerClass, button);
        button.setBackgroundResource(R.drawable.drawable_base_paint_button);

        // Each of the six known classes gets a new performer and its icon. The loadPrefs call
        // below relies on one of these branches having attached a performer.
        if (performerClass == Pencil.class) {
            button.setPaintPerformer(new Pencil());
            button.setImageResource(R.drawable.panel_pen_button);
        } else if (performerClass == Eraser.class) {
            button.setPaintPerformer(new Eraser());
            button.setImageResource(R.drawable.panel_eraser_button);
        } else if (performerClass == FloodFill.class) {
            button.setPaintPerformer(new FloodFill());
            button.setImageResource(R.drawable.panel_floodfill_button);
        } else if (performerClass == Eyedropper.class) {
            button.setPaintPerformer(new Eyedropper());
            button.setImageResource(R.drawable.panel_eyedropper_button);
        } else if (performerClass == Primitives.class) {
            button.setPaintPerformer(new Primitives());
            // The primitives button starts with the line icon; the panel later swaps it for the
            // icon of the mode loaded from prefs.
            button.setImageResource(R.drawable.primitive_line);
        } else if (performerClass == Text.class) {
            button.setPaintPerformer(new Text());
            button.setImageResource(R.drawable.panel_text_button);
        }

        // Restores this performer's saved settings from the preferences group the caller passes
        // in.
        button.getPaintPerformer().loadPrefs(prefs);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PaintInstrumentButton currentButton = (PaintInstrumentButton) v;
                // In portrait, the first tap on an unchecked button selects it and a second tap on
                // the now-checked button only asks for its parameters. For example, tapping Pencil
                // twice gives onSelectInstrument and then onNeedDisplayParamsForInstrument. In
                // landscape, every tap selects and then also asks for parameters.
                if (!currentButton.isChecked() || ScreenUtils.isLandscapeOrientation(context)) {
                    // Unchecking every registered button, this one included, and then checking
                    // this one leaves exactly one checked among the mapped buttons.
                    for (Map.Entry<Class<? extends PaintPerformer>, PaintInstrumentButton> entry : buttons.entrySet()) {
                        entry.getValue().setChecked(false);
                    }
                    ((PaintInstrumentButton) v).setChecked(true);
                    listener.onSelectInstrument(currentButton.getPaintPerformer());
                    if (ScreenUtils.isLandscapeOrientation(context)) {
                        listener.onNeedDisplayParamsForInstrument(currentButton.getPaintPerformer());
                    }
                } else {
                    listener.onNeedDisplayParamsForInstrument(currentButton.getPaintPerformer());
                }

            }
        });

        return button;
    }

    /**
     * Builds a new settings view bound to the given performer. The instanceof tests also match
     * subclasses, and the first test that matches decides which view is built.
     */
    public InstrumentSettingsView<?> getInstrumentSettingsView(PaintPerformer paintPerformer) {
        InstrumentSettingsView<?> view = null;
        if (paintPerformer instanceof Eraser) {
            view = new EraserSettingsView(this.context);
            ((EraserSettingsView) view).setPaintPerformer(((Eraser) paintPerformer));
        } else if (paintPerformer instanceof Pencil) {
            view = new PencilSettingsView(this.context);
            ((PencilSettingsView) view).setPaintPerformer(((Pencil) paintPerformer));
        } else if (paintPerformer instanceof FloodFill) {
            view = new FloodFillSettingsView(this.context);
            ((FloodFillSettingsView) view).setPaintPerformer(((FloodFill) paintPerformer));
        } else if (paintPerformer instanceof Eyedropper) {
            view = new EyedropperSettingsView(this.context);
            ((EyedropperSettingsView) view).setPaintPerformer(((Eyedropper) paintPerformer));
        } else if (paintPerformer instanceof Primitives) {
            view = new PrimitivesSettingsView(this.context);
            ((PrimitivesSettingsView) view).setPaintPerformer(((Primitives) paintPerformer));
        } else if (paintPerformer instanceof Text) {
            view = new TextSettingsView(this.context);
            ((TextSettingsView) view).setPaintPerformer(((Text) paintPerformer));
        }
        // The lookup uses the performer's exact runtime class, which is the key
        // constructInstrumentButton stored. A performer whose class was never registered gets a
        // null button.
        view.setInstrumentButton(buttons.get(paintPerformer.getClass()));
        return view;
    }

    /**
     * Returns the first checked button found, or null when none is checked. HashMap iteration
     * order is unspecified, so the result is only well defined while at most one button is
     * checked.
     */
    public PaintInstrumentButton getCheckedButton() {
        for (Map.Entry<Class<? extends PaintPerformer>, PaintInstrumentButton> entry : buttons.entrySet()) {
            if (entry.getValue().isChecked()) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller affect selection clearing and
     * the lookups.
     */
    public HashMap<Class<? extends PaintPerformer>, PaintInstrumentButton> getButtons() {
        return buttons;
    }

    /**
     * Only Text and Primitives get a controller; every other performer gets null, which the caller
     * has to handle. Each call creates a new controller, and its constructor registers itself as
     * the performer's listener.
     */
    public InstrumentActionModeController<?> getActionModeController(PaintPerformer performer, PaintView paintView, Activity activity, ActionModeAdapter actionModeAdapter) {
        if (performer instanceof Text) {
            return new TextActionModeController((Text) performer, paintView, activity, actionModeAdapter);
        } else if (performer instanceof Primitives) {
            return new PrimitivesActionModeController((Primitives) performer, paintView, activity, actionModeAdapter);
        } else {
            return null;
        }
    }

    /**
     * Receives button taps. onSelectInstrument fires when a tool becomes the current one.
     * onNeedDisplayParamsForInstrument fires when that tool's settings should be shown.
     */
    public interface PaintInstrumentButtonListener {
        void onSelectInstrument(PaintPerformer paintPerformer);

        void onNeedDisplayParamsForInstrument(PaintPerformer paintPerformer);
    }

}
