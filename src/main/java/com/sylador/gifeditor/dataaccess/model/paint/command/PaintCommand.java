/*
 * Base for a recorded paint step that can be applied again to a bitmap.
 */
package com.sylador.gifeditor.dataaccess.model.paint.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Command design pattern
 */
public abstract class PaintCommand {
    public abstract void apply(Bitmap destBitmap, Canvas destBitmapCanvas);
}
