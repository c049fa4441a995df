/*
 * Fills a connected region with the shared foreground color, starting from a tapped point.
 * Gestures do nothing until they end. drawFinish then clamps the end point into the bitmap and
 * packs the point, color, tolerance, edge smoothing level and mode into a FloodFillOperation. The
 * companion's fill clears a destination bitmap, has the native helper write the filled pixels into
 * it, and draws that result onto the source canvas. Tolerance and mode persist in preferences; the
 * edge smoothing level does not.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.frame.Project;

import app.paint.operation.FloodFillOperation;

import app.paint.settings.FloodFillSettingsView;
import app.paint.settings.SettingsView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.ViewGroup;

import com.sylador.pixelmotion.utils.NativeHelpers;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FloodFill extends PaintPerformer {
    public static final Companion Companion = new Companion(null);

    private static final String tolerancePrefKey = "flood_fill_tolerance";

    private static final String modePrefKey = "flood_fill_mode";

    /**
     * Three tolerance slots; setTolerance(int) writes all three, while loadPrefs, savePrefs,
     * drawFinish and getToleranceValue use only index 0.
     */
    private int[] tolerances = new int[]{0, 0, 0};

    /**
     * Starts at 0 and is kept only in memory, never written to preferences.
     */
    private int edgesSmoothLevel;

    private int mode;

    protected final int[] getTolerance() {
        return this.tolerances;
    }

    /**
     * Replaces the whole array; index 0 must exist, since getToleranceValue, drawFinish and the
     * preference methods read it.
     */
    protected final void setTolerance(int[] tolerances) {
        Intrinsics.checkNotNullParameter(tolerances, "<set-?>");
        this.tolerances = tolerances;
    }

    @Override
    public FloodFillOperation drawFinish(Bitmap destBitmap, PointF from, PointF to, Project project) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(project, "project");
        // Clamps the end point into the valid pixel range and changes the caller's PointF in
        // place. For a 100-pixel-wide bitmap, x = -5 becomes 0 and x = 120 becomes 99.
        to.x = Math.min(Math.max(0.0F, to.x), (destBitmap.getWidth() - 1));
        to.y = Math.min(Math.max(0.0F, to.y), (destBitmap.getHeight() - 1));
        // The color is read from the shared PaintPerformer foreground at the moment the gesture
        // ends, not when the tool was chosen.
        return new FloodFillOperation(new PointF(to.x, to.y), PaintPerformer.Companion.getForegroundColor(), this.tolerances[0], this.edgesSmoothLevel, this.mode);
    }

    public final int getToleranceValue() {
        return this.tolerances[0];
    }

    public final int getEdgesSmoothLevel() {
        return this.edgesSmoothLevel;
    }

    public final int getMode() {
        return this.mode;
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    @Override
    public void drawPreview(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
    }

    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF from, PointF to) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
    }

    @Override
    public void onStartDraw(Bitmap destBitmap, PointF position, float scale) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(position, "position");
    }

    @Override
    public void reset() {
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setTolerance(int tolerance) {
        this.tolerances[0] = tolerance;
        this.tolerances[1] = tolerance;
        this.tolerances[2] = tolerance;
    }

    @Override
    protected SettingsView constructSettingsView(Context context, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new FloodFillSettingsView(context, this, parent);
    }

    @Override
    public void loadPrefs(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        // Only slot 0 is restored, so slots 1 and 2 keep their earlier values; with nothing saved,
        // tolerance and mode fall back to 0.
        this.tolerances[0] = prefs.getInt(tolerancePrefKey, 0);
        this.mode = prefs.getInt(modePrefKey, 0);
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "editor");
        editor.putInt(tolerancePrefKey, this.tolerances[0]);
        editor.putInt(modePrefKey, this.mode);
    }

    public final void setEdgesSmoothLevel(int edgesSmoothLevel) {
        this.edgesSmoothLevel = edgesSmoothLevel;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void fill(Bitmap srcBitmap, Canvas srcCanvas, Bitmap dest, Bitmap maskBitmap, PointF startingPoint, int color, int tolerance, int edgesSmoothLevel, int mode) {
            Intrinsics.checkNotNullParameter(srcBitmap, "srcBitmap");
            Intrinsics.checkNotNullParameter(srcCanvas, "srcCanvas");
            Intrinsics.checkNotNullParameter(dest, "dest");
            Intrinsics.checkNotNullParameter(startingPoint, "startingPoint");
            // Clears dest to transparent first, so pixels from an earlier fill do not carry over
            // into this one.
            dest.eraseColor(0);
            // The tolerance goes from 0–255 to a 0–1 fraction. For example, 128 becomes
            // about 0.502. The start point is truncated to whole pixels.
            NativeHelpers.floodFill(srcBitmap, dest, maskBitmap, (int)startingPoint.x, (int)startingPoint.y, color, tolerance / 255.0F, mode);

            // With a null Paint, the filled result is drawn at the origin using default
            // source-over blending.
            srcCanvas.drawBitmap(dest, 0.0F, 0.0F, null);
        }
    }
}
