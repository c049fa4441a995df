/*
 * Hosts the raster editor for one project. It loads the project named in the intent, prepares its
 * frames, puts the instrument panel into the action bar and shows the first frame, creating one
 * when the project has none. Choosing a tool flows from the instruments factory into
 * onSelectInstrument, which hands the paint performer to the PaintView and swaps the active action
 * mode controller. Tool settings appear in a side scroll view in landscape, or in a sliding
 * half-height panel in portrait. Undo and redo act on the current frame's history, and their
 * buttons are refreshed after each reported edit. On destroy the activity frees frame memory,
 * stores per-tool preferences and queues a project save, which onUserLeaveHint also queues.
 */
package com.sylador.gifeditor.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.sylador.gifeditor.PMApp;
import com.sylador.gifeditor.activity.projectlist.ProjectListActivity;
import com.sylador.gifeditor.dataaccess.ProjectStorage;
import com.sylador.gifeditor.dataaccess.model.FrameInfo;
import com.sylador.gifeditor.dataaccess.model.Project;
import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.utils.ActionModeAdapter;
import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.gifeditor.utils.SmartHeap;
import com.sylador.gifeditor.view.ColorIndicatorButton;
import com.sylador.gifeditor.view.EyedropperButton;
import com.sylador.gifeditor.view.PaintTranslationButton;
import com.sylador.gifeditor.view.colordialog.ColorPickerDialog;
import com.sylador.gifeditor.view.paintview.PaintView;
import com.sylador.gifeditor.view.paintview.instruments.PaintInstrumentButton;
import com.sylador.gifeditor.view.paintview.instruments.PaintInstrumentsFactory;
import com.sylador.gifeditor.view.paintview.instruments.PaintInstrumentsPanel;
import com.sylador.gifeditor.view.paintview.instruments.actionmode.InstrumentActionModeController;
import com.sylador.gifeditor.view.paintview.instruments.settings.InstrumentSettingsView;
import com.sylador.pixelmotion.R;

public class EditorActivity extends ActionBarActivity implements PaintInstrumentsFactory.PaintInstrumentButtonListener, ActionModeAdapter {
    public static final String PROJECT_DATA_KEY = "PROJECT_DATA_KEY";
    /**
     * Intent extra: when true, destroying the editor opens the project list for this project. The
     * key string differs from the constant's name, so senders must use the constant.
     */
    public static final String FORCE_RETURN_TO_PROJECT_LIST_FLAG_DATA_KEY = "FIRST_PROJECT_FLAG_DATA_KEY";

    private ColorIndicatorButton btnForegroundColor;
    private Button btnUndo;
    private Button btnRedo;
    private Project project;
    private EyedropperButton eyedropperButton;
    private PaintTranslationButton btnMoveTool;
    private ImageButton ibZoomIn;
    private ImageButton ibZoomOut;
    private boolean forceReturnToProjectList;
    private FrameInfo currentFrame;
    private PaintView paintView;
    private ActionBar actionBar;
    private RelativeLayout rlInstrumentSettingsPlaceL;
    private RelativeLayout rlInstrumentSettingsPlaceP;
    private ScrollView svInstrumentSettings;
    private RelativeLayout rlContent;
    /**
     * Controller of the selected tool, or null when that tool has none. It is replaced on every
     * tool selection, and the previous one is disabled first.
     */
    private InstrumentActionModeController<?> instrumentActionModeController;
    private PaintInstrumentsFactory paintInstrumentsFactory;
    /**
     * The mode started by captureActionMode, cleared together with actionModeCapturer in
     * releaseActionMode.
     */
    private ActionMode currentActionMode = null;

    private View.OnClickListener onUndoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Undo first lets the active controller cancel pending tool work. Only when there is
            // no controller, or nothing to cancel, does it step the frame history back.
            if (instrumentActionModeController == null || !instrumentActionModeController.cancelIfHasSomethingToCancel()) {
                if (currentFrame.canUndo()) {
                    currentFrame.undoEdit();
                    paintView.invalidate();
                }
            }
            // Runs even when nothing was undone, so the buttons match the history after a cancel.
            updateEditingsHistoryUI();
        }
    };
    private View.OnClickListener onRedoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentFrame.canRedo()) {
                currentFrame.redoEdit();
                paintView.invalidate();
            }
            updateEditingsHistoryUI();

        }
    };

    /**
     * Non-null while some tool holds the action mode; isActionModeCaptured checks only this field.
     */
    private ActionMode.Callback actionModeCapturer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ScreenUtils.isLargeScreen(this)) {
            // small screens are kept in (sensor) portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        forceReturnToProjectList = getIntent().getBooleanExtra(FORCE_RETURN_TO_PROJECT_LIST_FLAG_DATA_KEY, false);
        // The intent must name a project that the storage can find, since the result is
        // dereferenced on the next line.
        project = ProjectStorage.getInstance().findProjectByName(getIntent().getStringExtra(PROJECT_DATA_KEY));
        project.prepareFrames(this, true, false, true);
        // The factory must exist before initView, because updateSettingsView and initTitlePanel
        // both read its checked button.
        paintInstrumentsFactory = new PaintInstrumentsFactory(this);
        initView();
        // initView has to run first, because setCurrentFrame hands the frame to paintView and
        // updates the undo and redo buttons.
        if (project.framesInfos.isEmpty()) {
            appendFrame();
        } else {
            setCurrentFrame(project.framesInfos.get(0));
        }
    }

    public void initView() {
        setContentView(R.layout.activity_editor);
        paintView = (PaintView) findViewById(R.id.vPaintView);
        btnUndo = (Button) findViewById(R.id.btnUndo);
        btnRedo = (Button) findViewById(R.id.btnRedo);
        ibZoomIn = (ImageButton) findViewById(R.id.ibZoomIn);
        ibZoomIn.setOnClickListener(onZoomInBtnClickListener);
        ibZoomOut = (ImageButton) findViewById(R.id.ibZoomOut);
        ibZoomOut.setOnClickListener(onZoomOutBtnClickListener);

        // When the setting is off the zoom buttons stay hidden. Every later place that shows them
        // checks the same flag first.
        if (!PMApp.getInstance().getConfig().isShowZoomButtons()) {
            ibZoomIn.setVisibility(View.GONE);
            ibZoomOut.setVisibility(View.GONE);
        }
        btnForegroundColor = (ColorIndicatorButton) findViewById(R.id.btnForegroundColor);
        // The foreground colour is held statically on PaintPerformer, so all tools share it.
        btnForegroundColor.setColor(PaintPerformer.getForegroundColor());
        rlInstrumentSettingsPlaceP = (RelativeLayout) findViewById(R.id.rlInstrumentSettingsPlaceP);
        rlInstrumentSettingsPlaceL = (RelativeLayout) findViewById(R.id.rlInstrumentSettingsPlaceL);
        rlContent = (RelativeLayout) findViewById(R.id.rlContent);
        actionBar = getSupportActionBar();
        eyedropperButton = (EyedropperButton) findViewById(R.id.btnEyedropper);
        eyedropperButton.setPaintView(paintView);
        eyedropperButton.setColorIndicatorButton(btnForegroundColor);
        eyedropperButton.setActionModeAdapter(this);
        btnMoveTool = (PaintTranslationButton) findViewById(R.id.btnMoveTool);
        btnMoveTool.setPaintView(paintView);
        btnMoveTool.setActionModeAdapter(this);

        // Picks the settings container for the current orientation. svInstrumentSettings must be
        // set before any settings view is shown.
        updateSettingsView(ScreenUtils.isLandscapeOrientation(this));

        initTitlePanel();
        initListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSettingsView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (instrumentActionModeController != null) {
            instrumentActionModeController.configurationChanged(newConfig);
        }
    }

    protected void updateSettingsView(boolean isLandscape) {
        // Empties the container used so far before switching, so the settings view can be added to
        // the other container. Android refuses to add a view that still has a parent.
        if (svInstrumentSettings != null) {
            svInstrumentSettings.removeAllViews();
        }

        // Landscape shows the side place and restores the zoom buttons (if enabled) and the move
        // tool, which the portrait panel may have left INVISIBLE.
        if (isLandscape) {
            rlInstrumentSettingsPlaceP.setVisibility(View.GONE);
            rlInstrumentSettingsPlaceL.setVisibility(View.VISIBLE);
            svInstrumentSettings = (ScrollView) findViewById(R.id.svInstrimentSettingsL);

            PaintInstrumentButton button = paintInstrumentsFactory.getCheckedButton();
            if (button != null) {
                showInstrumentSettingsLayout(button.getPaintPerformer());
            }

            if (PMApp.getInstance().getConfig().isShowZoomButtons()) {
                ibZoomIn.setVisibility(View.VISIBLE);
                ibZoomOut.setVisibility(View.VISIBLE);
            }
            btnMoveTool.setVisibility(View.VISIBLE);

        } else {
            // In portrait both places start hidden. The portrait panel appears only when a tool
            // asks for its settings.
            rlInstrumentSettingsPlaceL.setVisibility(View.GONE);
            rlInstrumentSettingsPlaceP.setVisibility(View.GONE);
            svInstrumentSettings = (ScrollView) findViewById(R.id.svInstrimentSettingsP);
        }
    }

    private void initTitlePanel() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        PaintInstrumentsPanel paintInstrumentsPanel = new PaintInstrumentsPanel(this);
        paintInstrumentsPanel.initButtonsWithFactory(paintInstrumentsFactory, this);
        // The panel takes its own width and the full action bar height, aligned to the right.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        actionBar.setCustomView(paintInstrumentsPanel, layoutParams);

        // A button must be checked once the panel is initialised, because its performer is read
        // directly here.
        paintView.setPaintPerformer(paintInstrumentsFactory.getCheckedButton().getPaintPerformer());
        if (ScreenUtils.isLandscapeOrientation(this)) {
            showInstrumentSettingsLayout(paintInstrumentsFactory.getCheckedButton().getPaintPerformer());
        }
    }

    private void initListeners() {
        paintView.registerPaintListener(paintListener);
        btnUndo.setOnClickListener(onUndoClickListener);
        btnRedo.setOnClickListener(onRedoClickListener);
        btnForegroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog d = ColorPickerDialog.create(EditorActivity.this);
                // The alpha slider is hidden for RGB_565 frames, since that format stores no alpha
                // channel.
                d.setAlphaSliderVisible(currentFrame.getBitmap().getConfig() != Bitmap.Config.RGB_565);
                d.setHexValueEnabled(true);
                d.setColor(PaintPerformer.getForegroundColor());
                d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        btnForegroundColor.setColor(color);
                        // The shared colour is set first, and then the view's non-modal performer
                        // is told to update from it.
                        PaintPerformer.setForegroundColor(color);
                        paintView.getNonModalPaintPerformer().updateForegroundColor();
                    }
                });
                d.show();
            }
        });
    }

    /**
     * Switches editing to another frame. The smart heap is asked for the frame first. The history
     * frames of the previous frame are then reused, or a fresh history is made for the very first
     * frame. Finally the old frame becomes auto-recyclable again and the new one is pinned.
     */
    private void setCurrentFrame(FrameInfo frameInfo) {
        PMApp.getInstance().getSmartHeap().get(frameInfo);

        if (currentFrame != null) {
            //reuse the history frames of the previous frame
            frameInfo.reuseHistoryFramesFrom(currentFrame);

            currentFrame.setCanBeAutoRecycled(true);
        } else {
            frameInfo.initEditsHistory();
        }

        frameInfo.setCanBeAutoRecycled(false);

        // The second argument is true only for the first frame shown, while currentFrame is still
        // null, so it must be read before the assignment below.
        paintView.setDestBitmapSource(frameInfo, currentFrame == null);
        currentFrame = frameInfo;

        updateEditingsHistoryUI();
    }

    private void appendFrame() {
        FrameInfo frameInfo = project.createNewFrame();
        setCurrentFrame(frameInfo);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Queues a save whenever the user leaves through Home or a similar action, without tearing
        // anything down.
        saveProjectAsync();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Releasing Back is consumed when the active controller cancels something, so pending tool
        // work is dropped instead of leaving. Otherwise the key goes on to normal handling, which
        // ends in onBackPressed.
        if (event.getKeyCode()== KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (instrumentActionModeController != null && instrumentActionModeController.cancelIfHasSomethingToCancel()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // In portrait an open settings panel is closed first. Back leaves the editor only once the
        // panel is hidden.
        if (!ScreenUtils.isLandscapeOrientation(this) && rlInstrumentSettingsPlaceP.getVisibility() == View.VISIBLE) {
            closeInstrumentSettings(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Frames are released from the smart heap, with auto-save on recycle and mutable loading
        // turned off, before the asynchronous save is queued.
        paintView.unregisterPaintListener(paintListener);
        cleanUP();
        saveRasterEditorSettings();
        saveProjectAsync();

        // finish is called explicitly. Then, if the intent asked for it, the project list is
        // started for this project. overridePendingTransition(0, 0) after super suppresses the
        // transition animation.
        finish();
        if (forceReturnToProjectList) {
            Intent projectListActIntent = new Intent(this, ProjectListActivity.class);
            projectListActIntent.putExtra(ProjectListActivity.PROJECT_STORE_KEY, project.projectName);
            startActivity(projectListActIntent);
        }

        super.onDestroy();

        overridePendingTransition(0, 0);
    }

    private void saveRasterEditorSettings() {
        SharedPreferences preferences = PMApp.getInstance().getConfig().getSharedPrefsGroup(PaintInstrumentsPanel.RASTER_EDITOR_PREFS_NAME);
        SharedPreferences.Editor editor = preferences.edit();

        // Each performer known to the factory writes its own settings into one shared editor,
        // which is committed once at the end.
        for (Class<? extends PaintPerformer> performerClass : paintInstrumentsFactory.getButtons().keySet()) {
            paintInstrumentsFactory.getButtons().get(performerClass).getPaintPerformer().savePrefs(editor);
        }

        editor.commit();
    }

    /**
     * Applies and frees the current frame's history, then drops every project frame from the smart
     * heap so none is auto-saved or reloaded as mutable afterwards.
     */
    private void cleanUP() {
        if (currentFrame != null) {
            currentFrame.applyAndFreeHistory();
        }

        SmartHeap smartHeap = PMApp.getInstance().getSmartHeap();
        for (FrameInfo frameInfo : project.framesInfos) {
            frameInfo.setNeedAutoSaveOnRecycle(false);
            frameInfo.setNeedLoadMutableBitmap(false);
            smartHeap.remove(frameInfo);
        }
    }

    private void saveProjectAsync() {
        // Runs project.save off the UI thread on the app's executor, so the caller returns at
        // once.
        PMApp.getInstance().getSingleThreadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                project.save(true, false);
            }
        });
    }

    /**
     * Registered in initListeners and removed in onDestroy. It refreshes undo and redo after each
     * edit and, when the setting allows, hides the extra controls while the canvas is being
     * touched.
     */
    PaintView.PaintEventsListener paintListener = new PaintView.PaintEventsListener() {
        @Override
        public void onEditingPerformed() {
            updateEditingsHistoryUI();
        }

        @Override
        public void onUserInteractionStart() {
            if (PMApp.getInstance().getConfig().isHideExtraButtonsWhileEditing()) {
                setControlsVisibility(false);
            }
        }

        @Override
        public void onUserInteractionEnd() {
            if (PMApp.getInstance().getConfig().isHideExtraButtonsWhileEditing()) {
                setControlsVisibility(true);
            }
        }
    };

    protected void updateEditingsHistoryUI() {
        // currentFrame must already be set. This is called through setCurrentFrame in onCreate,
        // and after each undo, redo or edit.
        btnUndo.setEnabled(currentFrame.canUndo());
        btnRedo.setEnabled(currentFrame.canRedo());
    }

    /**
     * true shows the extra controls, the zoom buttons only when the config shows them, and false
     * hides them with GONE; the config flag decides whether editing toggles them.
     */
    protected void setControlsVisibility(boolean set) {
        // For example, set=true with zoom buttons disabled leaves both zoom buttons GONE while the
        // other five controls become VISIBLE.
        boolean showZoom = set && PMApp.getInstance().getConfig().isShowZoomButtons();
        ibZoomIn.setVisibility(showZoom ? View.VISIBLE : View.GONE);
        ibZoomOut.setVisibility(showZoom ? View.VISIBLE : View.GONE);
        btnMoveTool.setVisibility(set ? View.VISIBLE : View.GONE);
        btnForegroundColor.setVisibility(set ? View.VISIBLE : View.GONE);
        btnUndo.setVisibility(set ? View.VISIBLE : View.GONE);
        btnRedo.setVisibility(set ? View.VISIBLE : View.GONE);
        eyedropperButton.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    View.OnClickListener onZoomInBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            paintView.zoom(true);
        }
    };

    View.OnClickListener onZoomOutBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            paintView.zoom(false);
        }
    };


    public void closeInstrumentSettings(View button) {
        //slide the portrait settings panel out, unless its animation is still running
        if (rlInstrumentSettingsPlaceP.getVisibility() == View.VISIBLE) {
            // A panel that is still animating is left alone, so a second Back or close during the
            // 250 ms slide does nothing.
            if (rlInstrumentSettingsPlaceP.getAnimation() != null && !rlInstrumentSettingsPlaceP.getAnimation().hasEnded()) {
                return;
            }

            // Content is removed before the slide, so the panel collapses empty.
            svInstrumentSettings.removeAllViews();

            // Scales height from 1 to 0 around a pivot at the panel's bottom edge (pivot y = 1
            // relative to itself), so it shrinks toward the bottom.
            ScaleAnimation animationSlide = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animationSlide.setDuration(250);
            animationSlide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The final changes are posted to the main loop rather than made inside the
                    // animation callback.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The canvas stays frozen for the whole slide and is unfrozen here.
                            // The zoom and move buttons hidden when the panel opened are restored.
                            paintView.setFreezed(false);
                            svInstrumentSettings.removeAllViews();
                            rlInstrumentSettingsPlaceP.setVisibility(View.GONE);
                            if (PMApp.getInstance().getConfig().isShowZoomButtons()) {
                                ibZoomIn.setVisibility(View.VISIBLE);
                                ibZoomOut.setVisibility(View.VISIBLE);
                            }
                            btnMoveTool.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            // This freeze is paired with the unfreeze in the posted runnable above.
            paintView.setFreezed(true);
            rlInstrumentSettingsPlaceP.startAnimation(animationSlide);
        }
    }

    @Override
    public void onSelectInstrument(PaintPerformer paintPerformer) {
        paintView.setPaintPerformer(paintPerformer);
        paintPerformer.updateForegroundColor();

        changeCurrentInstrumentActionModeController(paintPerformer);

        if (rlInstrumentSettingsPlaceP.getVisibility() == View.VISIBLE) {
            showInstrumentSettingsLayout(paintPerformer);
        }
    }

    protected void changeCurrentInstrumentActionModeController(PaintPerformer paintPerformer) {
        if (instrumentActionModeController != null) {
            instrumentActionModeController.setEnabled(false);
        }

        // The factory may return null for a tool without a controller, which leaves the field
        // null. Undo and Back handle that case.
        instrumentActionModeController = paintInstrumentsFactory.getActionModeController(paintPerformer, paintView, this, this);
        if (instrumentActionModeController != null) {
            instrumentActionModeController.setEnabled(true);
        }
    }

    @Override
    public void onNeedDisplayParamsForInstrument(final PaintPerformer paintPerformer) {

        if (ScreenUtils.isLandscapeOrientation(this)) {
            showInstrumentSettingsLayout(paintPerformer);
        } else {
            //portrait panel already open - only replace its content, otherwise slide it in
            if (rlInstrumentSettingsPlaceP.getVisibility() == View.VISIBLE) {
                showInstrumentSettingsLayout(paintPerformer);
            } else {
                // INVISIBLE keeps these buttons' space in the layout, unlike GONE.
                // closeInstrumentSettings or a switch to landscape makes them visible again.
                ibZoomIn.setVisibility(View.INVISIBLE);
                ibZoomOut.setVisibility(View.INVISIBLE);
                btnMoveTool.setVisibility(View.INVISIBLE);

                svInstrumentSettings.removeAllViews();

                ViewGroup.LayoutParams lp = rlInstrumentSettingsPlaceP.getLayoutParams();
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) lp;
                int neededHeight = rlContent.getHeight() / 2;
                // A layout pass is requested only when the height actually changed.
                if (rp.height != neededHeight) {
                    rp.height = neededHeight;
                    rlInstrumentSettingsPlaceP.requestLayout();
                }
                rlInstrumentSettingsPlaceP.setVisibility(View.VISIBLE);

                ScaleAnimation animationSlide = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                animationSlide.setDuration(250);
                animationSlide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                paintView.setFreezed(false);
                                showInstrumentSettingsLayout(paintPerformer);
                            }
                        });
                    }
                });
                // The canvas is frozen while the panel slides in, and the posted runnable above
                // unfreezes it.
                paintView.setFreezed(true);
                rlInstrumentSettingsPlaceP.startAnimation(animationSlide);
            }
        }
    }

    /**
     * Replaces whatever the container holds with the factory's settings view for this performer.
     * The container is whichever scroll view updateSettingsView chose last.
     */
    public void showInstrumentSettingsLayout(final PaintPerformer paintPerformer) {
        final InstrumentSettingsView<?> view = paintInstrumentsFactory.getInstrumentSettingsView(paintPerformer);
        svInstrumentSettings.removeAllViews();
        svInstrumentSettings.addView(view);
    }

    @Override
    public ActionMode captureActionMode(ActionMode.Callback callback) {
        // Only one callback may hold the action mode. A second capture gets null until
        // releaseActionMode clears the holder.
        if (isActionModeCaptured()) {
            return null;
        } else {
            actionModeCapturer = callback;
            currentActionMode = startSupportActionMode(callback);
            return currentActionMode;
        }
    }

    @Override
    public boolean isActionModeCaptured() {
        return actionModeCapturer != null;
    }

    @Override
    public void releaseActionMode() {
        actionModeCapturer = null;
        currentActionMode = null;
    }

    @Override
    public ActionMode forceCaptureActionMode(ActionMode.Callback callback) {
        // The holder is checked again after finish. The capture succeeds only if finishing the old
        // mode released it; otherwise null is returned.
        if (isActionModeCaptured()) {
            if (currentActionMode != null) {
                currentActionMode.finish();
            }
        }
        return isActionModeCaptured() ? null :
        captureActionMode(callback);
    }
}
