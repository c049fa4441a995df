/*
 * Stores one pencil or eraser stroke and draws it again through Pencil.drawPathWithPaint.
 */
package com.sylador.gifeditor.dataaccess.model.paint.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Pencil;

public class PencilPaintCommand extends PaintCommand {

    private Path path;
    private Paint paint;
    private PointF initialPoint;

    public PencilPaintCommand(Path path, Paint paint, PointF initialPoint){
        this.path = path;
        this.paint = paint;
        this.initialPoint = initialPoint;
    }

    /**
     * A non-null initialPoint draws a single square dot instead of stroking the path.
     */
    @Override
    public void apply(Bitmap destBitmap, Canvas destBitmapCanvas) {
        Pencil.drawPathWithPaint(destBitmapCanvas, path, paint, initialPoint);
    }
}
