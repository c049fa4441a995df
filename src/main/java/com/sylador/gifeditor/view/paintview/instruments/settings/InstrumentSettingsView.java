/*
 * Generic FrameLayout base for tool settings panels. It holds the performer of type T that
 * subclass listeners read and write, plus an optional toolbar button. Subclasses override
 * setPaintPerformer and call super first, so the field is set before their widgets are synced.
 */
package com.sylador.gifeditor.view.paintview.instruments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.view.paintview.instruments.PaintInstrumentButton;

public abstract class InstrumentSettingsView<T extends PaintPerformer> extends FrameLayout {
    protected T paintPerformer;
    /**
     * Stays null until setInstrumentButton is called. PrimitivesSettingsView checks for null
     * before changing its icon.
     */
    private PaintInstrumentButton panelButton;

    public InstrumentSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InstrumentSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstrumentSettingsView(Context context) {
        super(context);
    }

    public void setPaintPerformer(T paintPerformer) {
        this.paintPerformer = paintPerformer;
    }

    public void setInstrumentButton(PaintInstrumentButton paintInstrumentButton) {
        panelButton = paintInstrumentButton;
    }

    public T getPaintPerformer() {
        return paintPerformer;
    }

    public PaintInstrumentButton getPanelButton() {
        return panelButton;
    }
}
