/*
 * Flood fill tool: drawFinish records the point and the color under it in a FloodFillPaintCommand,
 * and the static fill runs QueueLinearFloodFiller with those values. No preview is drawn, and
 * nothing happens before the finger is lifted.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.command.FloodFillPaintCommand;
import com.sylador.gifeditor.utils.QueueLinearFloodFiller;

public class FloodFill extends PaintPerformer {

    /**
     * All three entries hold the same value; only the first is passed to commands.
     */
    protected int[] tolerance = new int[3];

    @Override
    public void onStartDraw(Bitmap destBitmap, PointF initialPoint) {

    }

    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF lastPosition, PointF newPosition) {

    }

    @Override
    public FloodFillPaintCommand drawFinish(Bitmap destBitmap, PointF lastPosition, PointF finalPosition) {
        // Clamps the point into the bitmap, for example x -5 becomes 0 and x width+3 becomes
        // width-1. This changes the caller's PointF in place.
        finalPosition.x = Math.min(Math.max(0, finalPosition.x), destBitmap.getWidth() - 1);
        finalPosition.y = Math.min(Math.max(0, finalPosition.y), destBitmap.getHeight() - 1);
        return new FloodFillPaintCommand(new PointF(finalPosition.x, finalPosition.y), getForegroundColor(),
                destBitmap.getPixel((int) finalPosition.x, (int) finalPosition.y), tolerance[0]);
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

    public static void fill(Bitmap destBitmap, PointF startPoint, int fillColor, int sourceColor, int tolerance) {
        // Forces full opacity, so 0x00FF0000 becomes 0xFFFF0000.
        fillColor = fillColor | 0xff000000;
        QueueLinearFloodFiller filler = new QueueLinearFloodFiller(destBitmap, sourceColor, fillColor);
        filler.setTolerance(tolerance);
        filler.floodFill((int) startPoint.x, (int) startPoint.y);
    }

    public int getTolerance() {
        return tolerance[0];
    }

    public void setTolerance(int tolerance) {
        // The same value is written to all three entries.
        this.tolerance[0] = tolerance;
        this.tolerance[1] = tolerance;
        this.tolerance[2] = tolerance;
    }
}
