/*
 * Toggle button that switches an eyedropper tool on and off over a PaintView and feeds the picked
 * colour into the shared foreground colour and a ColorIndicatorButton. Enabling installs the
 * eyedropper as the view's modal performer and opens an action mode whose custom view compares the
 * current colour with the candidate. Disabling removes the performer and finishes that mode. A
 * final pick either finishes the mode, and its destroy callback applies the colour, or applies the
 * colour directly. setActionModeAdapter must be called before the first enable, because enabling
 * asks the adapter for an action mode.
 */
package com.sylador.gifeditor.view;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Eyedropper;
import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.utils.ActionModeAdapter;
import com.sylador.gifeditor.view.colordialog.ColorChangesIndicator;
import com.sylador.gifeditor.view.paintview.PaintView;
import com.sylador.pixelmotion.R;

public class EyedropperButton extends ImageButton {

    private Eyedropper eyeDropper;
    /**
     * Own enabled flag, kept apart from View's state; isEnabled reports this flag rather than the
     * superclass one.
     */
    private boolean isEnabled;
    /**
     * Exists only while the action mode is open: it is created in onCreateActionMode and cleared
     * in onDestroyActionMode.
     */
    protected ColorChangesIndicator colorChangesIndicator;
    protected ActionMode actionMode;
    private ColorIndicatorButton colorIndicatorButton;
    private PaintView paintView;
    private ActionModeAdapter actionModeAdapter;

    public EyedropperButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EyedropperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EyedropperButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        eyeDropper = new Eyedropper();
        eyeDropper.setListener(eyeDropperListener);
        setBackgroundResource(R.drawable.drawable_toolbutton);
        setEnabled(false);
    }

    public void setColorIndicatorButton(ColorIndicatorButton colorIndicatorButton) {
        this.colorIndicatorButton = colorIndicatorButton;
        // Seeds the eyedropper's remembered colour with the indicator's current colour, so the
        // first comparison starts from it.
        eyeDropper.setLastChoosedColor(colorIndicatorButton.getColor());
    }

    public void setPaintView(PaintView paintView) {
        this.paintView = paintView;
    }

    public void setActionModeAdapter(ActionModeAdapter actionModeAdapter) {
        this.actionModeAdapter = actionModeAdapter;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        setImageResource(isEnabled ?
                         R.drawable.panel_eyedropper_button : R.drawable.panel_eyedropper_button_disabled);
        if (isEnabled) {
            if (paintView != null) {
                paintView.setModalPaintPerformer(eyeDropper);
            }
            // Only one action mode is captured per activation; enabling again while it is open
            // does not start a second one.
            if (actionMode == null) {
                actionMode = actionModeAdapter.captureActionMode(actionModeCallback);
            }
        } else {
            // Removes the performer only if it is still the eyedropper, leaving any performer
            // another tool installed in place.
            if (paintView != null && paintView.getModalPaintPerformer() == eyeDropper) {
                paintView.setModalPaintPerformer(null);
            }
            if (colorIndicatorButton != null) {
                // Resets the remembered colour to the indicator's colour, dropping any candidate
                // that was not applied.
                eyeDropper.setLastChoosedColor(colorIndicatorButton.getColor());
            }
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    public Eyedropper getEyeDropper() {
        return eyeDropper;
    }

    public boolean performClick() {
        // Each click flips the state, so one click opens the tool and the next closes it.
        setEnabled(!isEnabled);
        return super.performClick();
    }

    private Eyedropper.EyedropperListener eyeDropperListener = new Eyedropper.EyedropperListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onPositionChanged() {
        }

        @Override
        public void onColorChoosed(int color) {
            if (EyedropperButton.this.colorIndicatorButton != null) {
                // With the mode open, the pick is stored in the indicator and finishing the mode
                // lets onDestroyActionMode apply it; with no mode, the colour is applied and the
                // tool is switched off here.
                if (EyedropperButton.this.actionMode != null) {
                    EyedropperButton.this.colorChangesIndicator.setColor2(color);
                    EyedropperButton.this.actionMode.finish();
                } else {
                    applyColor(color);
                    EyedropperButton.this.setEnabled(false);
                }
            }
        }

        @Override
        public void onColorPreview(int color) {
            if (colorChangesIndicator != null) {
                colorChangesIndicator.setColor2(color);
            }
        }
    };

    /**
     * Sets the colour in three places: the indicator button, the static foreground colour in
     * PaintPerformer, and the paint view's non-modal performer, which is told to update its
     * foreground colour; paintView must already be set.
     */
    protected void applyColor(int color) {
        if (colorIndicatorButton != null) {
            colorIndicatorButton.setColor(color);
        }
        PaintPerformer.setForegroundColor(color);
        paintView.getNonModalPaintPerformer().updateForegroundColor();
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Order matters: the candidate is read before colorChangesIndicator is cleared, and
            // actionMode is nulled before setEnabled(false) so that call does not finish the mode
            // a second time.
            actionModeAdapter.releaseActionMode();
            int color = colorChangesIndicator.getColor2();
            applyColor(color);
            actionMode = null;
            colorChangesIndicator = null;
            EyedropperButton.this.setEnabled(false);
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_color_picker_title, null);
            colorChangesIndicator = (ColorChangesIndicator) v.findViewById(R.id.vColorChangesIndicator);
            colorChangesIndicator.setHexColorEditedListener(new ColorChangesIndicator.onHexEditedListener() {

                @Override
                public void onHexColorValueEdited(int color) {
                    // A typed hex value is applied at once; setEnabled(false) then finishes the
                    // mode, and onDestroyActionMode applies the indicator's second colour as well.
                    applyColor(color);
                    setEnabled(false);
                }
            });
            if (EyedropperButton.this.colorIndicatorButton != null) {
                // Colour 1 shows the colour now in use and colour 2 the last picked candidate.
                colorChangesIndicator.setColor1(
                    EyedropperButton.this.colorIndicatorButton.getColor());
                colorChangesIndicator.setColor2(eyeDropper.getLastChoosedColor());
            }
            mode.setCustomView(v);
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };
}
