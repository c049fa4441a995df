/*
 * Stores one text drawing step and draws it again through Text.drawText, using the origin and
 * alignment it was given.
 */
package com.sylador.gifeditor.dataaccess.model.paint.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.sylador.gifeditor.dataaccess.model.paint.performer.Text;

public class TextPaintCommand extends PaintCommand {

    private Point origin;
    private String text;
    private Paint paint;
    private Text.Align align;

    /**
     * The constructor takes text before origin, while Text.drawText gets them in the same order at
     * apply time.
     */
    public TextPaintCommand(String text, Point origin, Paint paint, Text.Align align) {
        this.text = text;
        this.origin = origin;
        this.paint = paint;
        this.align = align;
    }

    @Override
    public void apply(Bitmap destBitmap, Canvas destBitmapCanvas) {
        Text.drawText(destBitmapCanvas, text, origin, paint, align);
    }

}
