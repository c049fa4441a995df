/*
 * Stores one shape drawing step: the mode, the bounding rect, the paint, both colors and the arrow
 * flag. The values are passed unchanged to Primitives.drawPrimitiveWithPaint each time the command
 * is applied, so the drawing step can be replayed on a bitmap later.
 */
package com.sylador.gifeditor.dataaccess.model.paint.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Primitives;

public class PrimitivePaintCommand extends PaintCommand {


    /**
     * The rect holds the shape's bounds; lineNeedArrow only matters for the modes Primitives draws
     * as a line.
     */
    private Primitives.Mode mode;
    private RectF primitiveRect;
    private Paint paint;
    private int foregroundColor;
    private int backgroundColor;
    private boolean lineNeedArrow;

    public PrimitivePaintCommand(Primitives.Mode mode, RectF primitiveRect, Paint paint,
                                 int foregroundColor, int backgroundColor, boolean lineNeedArrow) {
        this.mode = mode;
        this.primitiveRect = primitiveRect;
        this.paint = paint;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.lineNeedArrow = lineNeedArrow;
    }

    @Override
    public void apply(Bitmap destBitmap, Canvas destBitmapCanvas) {
        Primitives.drawPrimitiveWithPaint(destBitmapCanvas, mode, primitiveRect, paint, foregroundColor, backgroundColor, lineNeedArrow);
    }

}
