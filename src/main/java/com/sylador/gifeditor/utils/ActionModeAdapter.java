/*
 * Contract for capturing, checking and releasing an appcompat action mode, in an ordinary or a
 * forced form.
 */
package com.sylador.gifeditor.utils;

import androidx.appcompat.view.ActionMode;

public interface ActionModeAdapter {
    public boolean isActionModeCaptured();
    public void releaseActionMode();
    public ActionMode forceCaptureActionMode(ActionMode.Callback actionModeCallback);
    public ActionMode captureActionMode(ActionMode.Callback actionModeCallback);
}
