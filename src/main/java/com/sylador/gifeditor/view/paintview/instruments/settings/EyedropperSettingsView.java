/*
 * Settings panel for the eyedropper tool that adds nothing to the base class. It inflates no
 * layout and only holds the performer and panel button it inherits.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Eyedropper;

public class EyedropperSettingsView extends InstrumentSettingsView<Eyedropper> {

    public EyedropperSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EyedropperSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EyedropperSettingsView(Context context) {
        super(context);
    }
}
