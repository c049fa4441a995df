/*
 * Base for controllers that attach a contextual action mode to one performer while it draws. The
 * performer, paint view, activity and action mode adapter are fixed at construction and reached
 * only through getters. An enabled flag is stored for callers. The two hooks default to doing
 * nothing: configurationChanged ignores the change, and cancelIfHasSomethingToCancel reports that
 * nothing was pending.
 */
package com.sylador.gifeditor.view.paintview.instruments.actionmode;

import android.app.Activity;
import android.content.res.Configuration;

import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.utils.ActionModeAdapter;
import com.sylador.gifeditor.view.paintview.PaintView;

public abstract class InstrumentActionModeController<T extends PaintPerformer> {
    private T performer;
    private PaintView paintView;
    private Activity activity;
    private ActionModeAdapter actionModeAdapter;
    /**
     * Starts false. This class only stores the flag and never reads it itself.
     */
    private boolean enabled = false;

    public InstrumentActionModeController(T performer, PaintView paintView,
                                          Activity activity, ActionModeAdapter actionModeAdapter) {
        this.performer = performer;
        this.paintView = paintView;
        this.activity = activity;
        this.actionModeAdapter = actionModeAdapter;
    }

    public T getPerformer() {
        return performer;
    }

    public PaintView getPaintView() {
        return paintView;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActionModeAdapter getActionModeAdapter() {
        return actionModeAdapter;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void configurationChanged(Configuration newConfig) {
    }

    /**
     * Returns true only if something pending was cancelled. The base class holds no pending work,
     * so it returns false.
     */
    public boolean cancelIfHasSomethingToCancel() {
        return false;
    }
}
