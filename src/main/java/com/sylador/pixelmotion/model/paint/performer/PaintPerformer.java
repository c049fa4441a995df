/*
 * Defines the common shape of a painting tool. It declares abstract gesture callbacks, preview and
 * optional post-draw drawing, and preference and per-project settings hooks that default to doing
 * nothing. It also supplies UI pieces built lazily and cached. The foreground color is a static
 * field, so every tool reads and writes one value through the Companion. The action mode
 * controller and settings view come from overridable factory methods on first request;
 * detachActivity drops only the settings view. close resets the tool before notifying close-event
 * listeners.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.paint.operation.PaintOperation;

import app.paint.instruments.PaintInstrumentButton;

import app.paint.settings.SettingsView;

import event.CloseEvent;

import app.frame.Project;

import app.editor.instrument.InstrumentPanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.sylador.pixelmotion.activity.editor.EditorActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PaintPerformer {
    public static final Companion Companion = new Companion(null);

    /**
     * Static, so a change through Companion.setForegroundColor is seen by every tool at once; it
     * starts as black.
     */
    private static int foregroundColor = Color.BLACK;

    private final CloseEvent closeEvent = new CloseEvent();

    private final boolean startDrawAfterMinimalShiftDefault = true;

    private PaintInstrumentButton panelButton;

    private InstrumentPanel actionModeController;

    // The cached settings view; may be null
    private SettingsView settingsView;

    /**
     * Starts true; only setAffectedBySelection changes it.
     */
    private boolean affectedBySelection = true;

    private boolean onLongEditingState;

    private boolean selectionEditingPerformer;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getForegroundColor() {
            return PaintPerformer.foregroundColor;
        }

        public final void setForegroundColor(int foregroundColor) {
            PaintPerformer.foregroundColor = foregroundColor;
        }
    }

    // Called when a drawing gesture starts
    abstract public void onStartDraw(Bitmap destBitmap, PointF position, float scale);

    // Called when a drawing gesture ends
    abstract public PaintOperation drawFinish(Bitmap destBitmap, PointF from, PointF to, Project project);

    // Draws the preview image
    abstract public void drawPreview(Canvas canvas);

    // Called while a drawing gesture is in progress
    abstract public void onDrawProgress(Bitmap destBitmap, PointF from, PointF to);

    // Returns the InstrumentPanel that controls this tool's action mode
    public InstrumentPanel constructActionModeController() {
        // A null default means no action mode; getActionModeController(activity) then caches
        // nothing and calls this again on each request.
        return null;
    }

    // Returns the SettingsView for this tool's parameters, or null
    protected SettingsView constructSettingsView(Context context, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Defaults to null; as with the controller, a null result is not cached, so
        // getSettingsView(context, parent) asks again next time.
        return null;
    }

    public abstract boolean hasPreview();

    public boolean hasPostDrawStep() {
        return false;
    }

    public void drawPostDrawStep(Canvas canvas, float scale, RectF visibleRect) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(visibleRect, "visibleRect");
    }

    public void updateForegroundColor() {
    }

    public void loadPrefs(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
    }

    public void savePrefs(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "editor");
    }

    public void loadProjectSpecificSettings(Project project) {
        Intrinsics.checkNotNullParameter(project, "project");
    }

    public void saveProjectSpecificSettings(Project project) {
        Intrinsics.checkNotNullParameter(project, "project");
    }

    public final InstrumentPanel getActionModeController() {
        return this.actionModeController;
    }

    public final void setActionModeController(InstrumentPanel actionModeController) {
        this.actionModeController = actionModeController;
    }

    public final SettingsView getSettingsView() {
        return this.settingsView;
    }

    public final void setSettingsView(SettingsView settingsView) {
        this.settingsView = settingsView;
    }

    /**
     * A cached controller is reused, but setActivity is called with the given activity on every
     * call, whether the controller is cached or new.
     */
    public InstrumentPanel getActionModeController(EditorActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        InstrumentPanel controller = this.actionModeController;
        if (controller == null) {
            controller = this.constructActionModeController();
            this.actionModeController = controller;
        }

        if (controller != null) {
            controller.setActivity(activity);
        }
        return controller;
    }

    /**
     * Builds the view from the first context and parent passed. Later calls return that same view
     * and ignore their arguments until detachActivity clears it.
     */
    public final SettingsView getSettingsView(Context context, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        SettingsView view = this.settingsView;
        if (view == null) {
            view = this.constructSettingsView(context, parent);
            this.settingsView = view;
        }

        return view;
    }

    /**
     * Drops only the settings view, which was built with an activity's context; the action mode
     * controller stays cached and gets the new activity on its next request.
     */
    public final void detachActivity() {
        this.settingsView = null;
    }

    public final CloseEvent getCloseEvent() {
        return this.closeEvent;
    }

    public void close() {
        // Reset runs before the event fires, so listeners see the tool already reset.
        this.reset();
        this.closeEvent.fire(this);
    }

    /**
     * By default no operation is returned; a tool with a pending edit can override this to return
     * one.
     */
    public PaintOperation finishEditing() {
        return null;
    }

    public void setAffectedBySelection(boolean affectedBySelection) {
        this.affectedBySelection = affectedBySelection;
    }

    public boolean getAffectedBySelection() {
        return this.affectedBySelection;
    }

    /**
     * The base returns true; subclasses such as Eyedropper override this to return their own
     * value.
     */
    public boolean getStartDrawAfterMinimalShift() {
        return this.startDrawAfterMinimalShiftDefault;
    }

    protected final boolean checkIsCorrectBitmapCoords(PointF position, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(position, "position");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        // Half-open range: 0 <= x < width and likewise for y, so on a 10x10 bitmap (9.99, 0)
        // passes and (10, 0) fails.
        return position.x >= 0.0F && position.x < bitmap.getWidth() && position.y >= 0.0F && position.y < bitmap.getHeight();
    }

    public abstract void reset();

    public final PaintInstrumentButton getPanelButton() {
        return this.panelButton;
    }

    public final void setPanelButton(PaintInstrumentButton panelButton) {
        this.panelButton = panelButton;
    }

    public boolean isOnLongEditingState() {
        return this.onLongEditingState;
    }

    public void setOnLongEditingState(boolean onLongEditingState) {
        this.onLongEditingState = onLongEditingState;
    }

    /**
     * No setter exists here, so the flag stays false unless a subclass overrides this method.
     */
    public boolean isSelectionEditingPerformer() {
        return this.selectionEditingPerformer;
    }

    public interface PaintPerformerListener {
        void onStartDraw();

        void onDrawProgress();

        void onDrawFinish();

        void onReset();

        void onPropertiesChanged();
    }
}
