/*
 * A tool that reads pixel colors under the finger and reports them to an EyedropperListener
 * instead of drawing. onStartDraw and onDrawProgress send previews, and drawFinish reports the
 * chosen color. drawFinish returns null, so there is no command to replay.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;

public class Eyedropper extends PaintPerformer {

    private EyedropperListener listener;

    public interface EyedropperListener {
        void onStart();

        void onColorPreview(int color);

        void onPositionChanged();

        void onColorChoosed(int color);
    }

    /**
     * The last color sampled inside the bitmap, used when the gesture ends outside it.
     */
    private int lastChoosedColor;

    public void setLastChoosedColor(int colorARGB) {
        this.lastChoosedColor = colorARGB;
    }

    public int getLastChoosedColor() {
        return lastChoosedColor;
    }

    public void setListener(EyedropperListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStartDraw(Bitmap destBitmap, PointF initialPoint) {
        // Does nothing without a listener or when the point is outside the bitmap; coordinates are
        // truncated to ints before getPixel.
        if (listener != null && checkIsCorrectBitmapCoords(initialPoint, destBitmap)) {
            listener.onStart();
            lastChoosedColor = destBitmap.getPixel((int) initialPoint.x, (int) initialPoint.y);
            listener.onColorPreview(lastChoosedColor);
        }
    }

    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF lastPosition, PointF newPosition) {
        if (listener != null && checkIsCorrectBitmapCoords(newPosition, destBitmap)) {
            lastChoosedColor = destBitmap.getPixel((int) newPosition.x, (int) newPosition.y);
            listener.onPositionChanged();
            listener.onColorPreview(lastChoosedColor);
        }
    }

    @Override
    public PaintCommand drawFinish(Bitmap destBitmap, PointF lastPosition, PointF finalPosition) {
        // If the finger is lifted outside the bitmap, the color last seen inside it is reported.
        if (listener != null) {
            if (checkIsCorrectBitmapCoords(finalPosition, destBitmap)) {
                listener.onColorChoosed(destBitmap.getPixel((int) finalPosition.x, (int) finalPosition.y));
            } else {
                listener.onColorChoosed(lastChoosedColor);
            }
        }

        // Returns null because picking a color changes no pixels.
        return null;
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    @Override
    public void drawPreview(Canvas destBitmapCanvas) {
    }

    @Override
    public void reset() {
    }
}
