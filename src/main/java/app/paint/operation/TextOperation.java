/*
 * Records a text string with position, size limits, paint and alignment, and draws it through
 * Text.Companion.drawText on the canvas the base apply supplies.
 */
package app.paint.operation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.sylador.pixelmotion.model.paint.performer.Text;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class TextOperation extends PaintOperation {
    private final Text.Align align;
    private final float maxHeight;
    private final float maxWidth;
    private final Paint paint;
    private final String text;
    private final float x;
    private final float y;

    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // x, y, maxWidth and maxHeight are passed unchanged; how they bound the text is left to
        // drawText.
        Text.Companion.drawText(canvas, this.text, this.x, this.y, this.maxWidth, this.maxHeight, this.paint, this.align);
    }

    public TextOperation(String text, float x, float y, float maxWidth, float maxHeight, Paint paint, Text.Align align) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(paint, "paint");
        Intrinsics.checkNotNullParameter(align, "align");
        this.text = text;
        this.x = x;
        this.y = y;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.paint = paint;
        this.align = align;
        // getColor keeps the paint's color as read here; the paint itself is held by reference, so
        // a later color change on it affects drawing but not getColor.
        setColor(Integer.valueOf(paint.getColor()));
    }
}
