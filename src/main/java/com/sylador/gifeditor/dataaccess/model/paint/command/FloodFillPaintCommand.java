/*
 * Stores one flood fill, with its point, colors and tolerance, so it can be run again on a bitmap
 * later through FloodFill.fill. sourceColor is the pixel color read when the command was made, so
 * a replay fills that color, not whatever is under the point by then.
 */
package com.sylador.gifeditor.dataaccess.model.paint.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.performer.FloodFill;

public class FloodFillPaintCommand extends PaintCommand {

    private PointF startingPoint;
    private int fillColor;
    private int sourceColor;
    private int tolerance;

    public FloodFillPaintCommand(PointF startingPoint, int fillColor, int sourceColor, int tolerance) {
        this.startingPoint = startingPoint;
        this.fillColor = fillColor;
        this.sourceColor = sourceColor;
        this.tolerance = tolerance;
    }

    @Override
    public void apply(Bitmap destBitmap, Canvas destBitmapCanvas) {
        FloodFill.fill(destBitmap, startingPoint, fillColor, sourceColor, tolerance);
    }


}
