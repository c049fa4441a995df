/*
 * Base class for the drawing tools. It sets a gesture order of onStartDraw, then onDrawProgress
 * for each move, then drawFinish, which returns a PaintCommand to replay or null. hasPreview and
 * drawPreview let a tool show an unfinished gesture. The foreground color is static and shared by
 * every tool; tools copy it into their own paint in updateForegroundColor.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;

public abstract class PaintPerformer {

    /**
     * A single value for the whole app, not one per tool; a new value reaches a tool's paint only
     * after updateForegroundColor is called.
     */
    private static int foregroundColor = Color.BLACK;

    public static int getForegroundColor() {
        return foregroundColor;
    }

    public static void setForegroundColor(int newForegroundColor) {
        PaintPerformer.foregroundColor = newForegroundColor;
    }

    public void updateForegroundColor() {

    }

    /**
     * True when 0 <= x < width and 0 <= y < height. For width 100, x 99.9 passes and getPixel
     * reads column 99, while x 100 fails.
     */
    protected boolean checkIsCorrectBitmapCoords(PointF startPoint, Bitmap bitmap) {
        return !(startPoint.x < 0 || startPoint.x >= bitmap.getWidth() || startPoint.y < 0 || startPoint.y >= bitmap.getHeight());
    }

    public interface PaintPerformerListener {
        void onStartDraw();

        void onDrawProgress();

        void onDrawFinish();

        void onPropertiesChanged();

        void onReset();
    }

    public abstract void onStartDraw(Bitmap destBitmap, PointF initialPoint);

    public abstract void onDrawProgress(Bitmap destBitmap, PointF lastPosition, PointF newPosition);

    public abstract PaintCommand drawFinish(Bitmap destBitmap, PointF lastPosition, PointF finalPosition);

    public abstract boolean hasPreview();

    public abstract void drawPreview(Canvas destBitmapCanvas);

    public abstract void reset();

    public void loadPrefs(SharedPreferences preferences) {

    }

    public void savePrefs(SharedPreferences.Editor editor) {

    }

    /**
     * Returns false by default; no tool shown here overrides it.
     */
    public boolean isOnLongEditingState() {
        return false;
    }

}
