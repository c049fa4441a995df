/*
 * Links a Text performer to a contextual action mode that shows the text origin while it is being
 * placed. The constructor registers a listener on the performer, so its events drive the bar. The
 * flow is onStartDraw capturing the mode, then creation of the bar view and origin updates during
 * progress, then reset finishing the mode. Destroying the mode releases the adapter and commits
 * any still-previewed text through finishEditing and PaintView.edit. The bar's view fields are
 * non-null only between creation and destruction, and every update method checks for this.
 */
package com.sylador.gifeditor.view.paintview.instruments.actionmode;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylador.gifeditor.activity.EditorActivity;
import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;
import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.dataaccess.model.paint.performer.Text;
import com.sylador.gifeditor.utils.ActionModeAdapter;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.gifeditor.view.paintview.PaintView;
import com.sylador.pixelmotion.R;

public class TextActionModeController extends InstrumentActionModeController<Text> {

    PaintPerformer.PaintPerformerListener paintPerformerListener = new PaintPerformer.PaintPerformerListener() {
        @Override
        public void onStartDraw() {
            // Storing the mode lets onReset close it.
            actionMode = getActionModeAdapter().forceCaptureActionMode(actionModeCallback);
        }

        @Override
        public void onDrawProgress() {
            // A no-op until the bar's view exists.
            updateOriginInfo();
        }

        @Override
        public void onDrawFinish() {

        }

        @Override
        public void onPropertiesChanged() {
            getPaintView().invalidate();
        }

        @Override
        public void onReset() {
            getPaintView().invalidate();
            // Finishing leads to onDestroyActionMode, where a remaining preview would be
            // committed.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    };
    private ActionMode actionMode;
    private RelativeLayout rlRoot;
    private TextView tvOriginHint;
    private ImageView ivSettingsToggle;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflated without a parent because setCustomView hosts it in the action bar.
            rlRoot = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_text_action_mode, null);
            mode.setCustomView(rlRoot);
            tvOriginHint = (TextView) rlRoot.findViewById(R.id.tvOriginHint);
            ivSettingsToggle = (ImageView) rlRoot.findViewById(R.id.ivSettingsToggle);
            // Tapping the bar asks the activity to show the text settings.
            rlRoot.setOnClickListener(onActionModeViewClickListener);
            // Orientation is read at creation time; later rotations are handled by
            // configurationChanged.
            updateUI(ScreenUtils.isLandscapeOrientation(getActivity()));
            updateOriginInfo();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Both menu callbacks return false because the bar has no menu items to update or
            // handle.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // References are dropped before the commit, so progress events arriving afterwards do
            // not touch the removed views.
            actionMode = null;
            tvOriginHint = null;
            ivSettingsToggle = null;
            rlRoot = null;
            getActionModeAdapter().releaseActionMode();
            // Text still in preview when the bar closes is turned into a command and applied to
            // the paint view, not lost.
            if (getPerformer().hasPreview()) {
                PaintCommand command = getPerformer().finishEditing();
                getPaintView().edit(command);
            }
        }
    };
    View.OnClickListener onActionModeViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only an EditorActivity host handles the request.
            if (getActivity() instanceof EditorActivity) {
                ((EditorActivity)getActivity()).onNeedDisplayParamsForInstrument(getPerformer());
            }
        }
    };

    public TextActionModeController(Text performer, PaintView paintView, Activity activity, ActionModeAdapter actionModeAdapter) {
        super(performer, paintView, activity, actionModeAdapter);
        // Registering here makes the performer's events drive this controller.
        performer.setListener(this.paintPerformerListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    protected void updateOriginInfo() {
        if (tvOriginHint != null) {
            if (getPerformer().hasPreview()) {
                // The origin's x and y are passed to origin_format as they are, without the int
                // casts the primitives controller applies. Without a preview, the hint is emptied.
                String formatString = getActivity().getString(R.string.origin_format);
                tvOriginHint.setText(String.format(formatString,
                        getPerformer().getOrigin().x,
                        getPerformer().getOrigin().y));
            } else {
                tvOriginHint.setText("");
            }
        }
    }

    @Override
    public void configurationChanged(Configuration newConfig) {
        super.configurationChanged(newConfig);

        // Takes the orientation from the new configuration, not from the screen query used at
        // creation.
        updateUI(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean cancelIfHasSomethingToCancel() {
        boolean have;
        // A pending preview is cancelled through reset and true is returned; otherwise the base
        // result, false, is returned.
        if (getPerformer().hasPreview()) {
            getPerformer().reset();
            have = true;
        } else {
            have = super.cancelIfHasSomethingToCancel();
        }
        return have;
    }

    private void updateUI(boolean isLandscape) {
        // Skipped when no bar is shown, because the toggle view then does not exist.
        if (ivSettingsToggle != null)
            ivSettingsToggle.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }
}
