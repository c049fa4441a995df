/*
 * Samples pixel colors from the bitmap under a drawing gesture and reports them through an
 * optional listener. Starting and moving the gesture send preview colors, finishing sends the
 * chosen color, and reset passes a reset notice on. lastChoosedColor is shared by all these paths:
 * each in-bounds sample stores it, and a finish outside the bitmap reports the stored value
 * instead. The tool never changes the bitmap, so drawFinish yields no paint operation.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.frame.Project;

import app.paint.operation.PaintOperation;

import app.editor.instrument.EyedropperActionModeController;
import app.editor.instrument.InstrumentPanel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import kotlin.jvm.internal.Intrinsics;

public final class Eyedropper extends PaintPerformer {
    /**
     * Null until setListener is called; every callback is skipped while it is null.
     */
    private EyedropperListener listener;

    private int lastChoosedColor;

    /**
     * Never assigned here, so it stays false and overrides the base class default of true.
     */
    private boolean startDrawAfterMinimalShift;

    @Override
    public PaintOperation drawFinish(Bitmap destBitmap, PointF from, PointF to, Project project) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(project, "project");
        // Bounds are checked with a half-open range before truncating: x = 9.7 on a 10-pixel-wide
        // bitmap passes and reads column 9, while x = 10 fails.
        if (checkIsCorrectBitmapCoords(to, destBitmap)) {
            int color = destBitmap.getPixel((int)to.x, (int)to.y);
            this.lastChoosedColor = color;
            EyedropperListener eyedropperListener = this.listener;
            if (eyedropperListener != null)
                eyedropperListener.onColorChoosed(color);
        } else {
            // Out of bounds, the last stored sample is reported as the final choice; if nothing
            // was sampled yet, that is the field's initial 0 unless setLastChoosedColor set
            // another value.
            EyedropperListener eyedropperListener = this.listener;
            if (eyedropperListener != null)
                eyedropperListener.onColorChoosed(this.lastChoosedColor);
        }
        // No paint operation is returned because picking a color leaves the bitmap unchanged.
        return null;
    }

    public final int getLastChoosedColor() {
        return this.lastChoosedColor;
    }

    @Override
    public boolean getStartDrawAfterMinimalShift() {
        return this.startDrawAfterMinimalShift;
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
        // Out-of-bounds moves send no preview and keep the stored color.
        if (checkIsCorrectBitmapCoords(to, destBitmap)) {
            int color = destBitmap.getPixel((int)to.x, (int)to.y);
            this.lastChoosedColor = color;
            EyedropperListener eyedropperListener = this.listener;
            if (eyedropperListener != null)
                eyedropperListener.onColorPreview(color);
        }
    }

    @Override
    public void onStartDraw(Bitmap destBitmap, PointF position, float scale) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(position, "position");
        if (checkIsCorrectBitmapCoords(position, destBitmap)) {
            int color = destBitmap.getPixel((int)position.x, (int)position.y);
            this.lastChoosedColor = color;
            EyedropperListener eyedropperListener = this.listener;
            if (eyedropperListener != null)
                eyedropperListener.onColorPreview(color);
        }
    }

    @Override
    public void reset() {
        EyedropperListener eyedropperListener = this.listener;
        if (eyedropperListener != null)
            eyedropperListener.onReset();
    }

    public final void setLastChoosedColor(int color) {
        this.lastChoosedColor = color;
    }

    public final void setListener(EyedropperListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    public InstrumentPanel constructActionModeController() {
        return new EyedropperActionModeController(this);
    }

    public interface EyedropperListener {
        void onColorChoosed(int color);

        void onColorPreview(int color);

        void onReset();
    }
}
