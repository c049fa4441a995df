/*
 * Toggle button for a move-and-zoom tool over a PaintView. Enabling installs a
 * TranslationPerformer as the view's modal performer, registers a scale listener and opens an
 * action mode that holds a zoom button. Disabling undoes each of these steps that this button
 * still owns and finishes the mode. The zoom button shows the current scale as a percentage and
 * opens a popup menu of fixed scales. While the mode is open, the scale listener keeps that label
 * in step with the view. setPaintView and setActionModeAdapter must be called before the first
 * enable.
 */
package com.sylador.gifeditor.view;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.sylador.gifeditor.dataaccess.model.paint.performer.TranslationPerformer;
import com.sylador.gifeditor.utils.ActionModeAdapter;
import com.sylador.gifeditor.view.paintview.PaintView;
import com.sylador.pixelmotion.R;

public class PaintTranslationButton extends ImageButton {

    /**
     * Own enabled flag; isEnabled reports this rather than View's state, and init starts it false.
     */
    private boolean isEnabled;
    protected ActionMode actionMode;
    private ActionModeAdapter actionModeAdapter;
    private PaintView paintView;
    private TranslationPerformer translationPerformer;
    /**
     * Exists only while the action mode is open; the scale listener checks it for null before
     * updating.
     */
    private Button btnZoom;
    private PopupMenu scaleMenu;

    public PaintTranslationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PaintTranslationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintTranslationButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        translationPerformer = new TranslationPerformer();
        setBackgroundResource(R.drawable.drawable_toolbutton);
        setEnabled(false);
    }

    public void setPaintView(PaintView paintView) {
        this.paintView = paintView;
        this.translationPerformer.setPaintView(paintView);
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
                         R.drawable.btn_move_activ : R.drawable.btn_move);
        if (isEnabled) {
            if (paintView != null) {
                paintView.setModalPaintPerformer(translationPerformer);
                paintView.setScaleListener(paintViewScaleListener);
            }
            if (actionMode == null) {
                actionMode = actionModeAdapter.captureActionMode(actionModeCallback);
            }
        } else {
            if (paintView != null) {
                // Each registration is cleared only if it still belongs to this button, so a
                // performer or listener set by another tool stays.
                if (paintView.getModalPaintPerformer() == translationPerformer) {
                    paintView.setModalPaintPerformer(null);
                }
                if (paintView.getScaleListener() == paintViewScaleListener) {
                    paintView.setScaleListener(null);
                }
            }
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    public TranslationPerformer getTranslationPerformer() {
        return translationPerformer;
    }

    public boolean performClick() {
        // Each click flips the state, so one click opens the tool and the next closes it.
        setEnabled(!isEnabled);
        return super.performClick();
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionModeAdapter.releaseActionMode();
            // actionMode is nulled before setEnabled(false), so that call does not try to finish
            // the mode being destroyed; btnZoom is nulled so later scale changes skip the label
            // update.
            actionMode = null;
            btnZoom = null;
            PaintTranslationButton.this.setEnabled(false);
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.view_zoom_actionmode, null);
            btnZoom = (Button) v.findViewById(R.id.btnZoom);
            // The label starts from the current scale; for example, a scale of 2.0 reads 200%.
            btnZoom.setText(formatZoom(paintView.getScale()));
            btnZoom.setOnClickListener(zoomMenuClickListener);
            // The popup is rebuilt each time the mode opens because it is anchored to the newly
            // inflated zoom button.
            initScaleMenu();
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

    protected String formatZoom(float zoom) {
        // Converts a scale factor to a whole percent by truncation: 0.5 gives "50%" and 1.257
        // gives "125%".
        return String.format("%d%%", (int)(zoom * 100));
    }

    protected View.OnClickListener zoomMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            scaleMenu.show();
        }
    };

    protected void initScaleMenu() {
        scaleMenu = new PopupMenu(getContext(), btnZoom);
        scaleMenu.inflate(R.menu.scale_menu);
        scaleMenu.setOnMenuItemClickListener(onScaleMenuClickLIstener);
    }

    PopupMenu.OnMenuItemClickListener onScaleMenuClickLIstener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Menu ids map to fixed scales of 0.5, 1, 2, 5 and 10; an unknown id leaves the scale
            // unchanged but still redraws.
            switch (item.getItemId()) {
                case R.id.fiftheen:
                    paintView.setScale(0.5f);
                    break;
                case R.id.one_handred:
                    paintView.setScale(1.0f);
                    break;
                case R.id.two_handred:
                    paintView.setScale(2.0f);
                    break;
                case R.id.five_handred:
                    paintView.setScale(5.0f);
                    break;
                case R.id.thousend:
                    paintView.setScale(10.0f);
                    break;
            }
            // Redraws the view at its new scale; the item is reported as handled in every case.
            paintView.invalidate();
            return true;
        }
    };

    PaintView.ScaleLIstener paintViewScaleListener = new PaintView.ScaleLIstener() {

        @Override
        public void onScaleChanged() {
            // Null outside the action mode, when there is no label to update.
            if (btnZoom != null) {
                btnZoom.setText(formatZoom(paintView.getScale()));
            }
        }
    };
}
