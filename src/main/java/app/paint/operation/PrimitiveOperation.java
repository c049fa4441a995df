/*
 * Records a shape of the given Primitives.Mode inside a rectangle, with stroke width, fill flag
 * and color, and draws it through Primitives.Companion.drawPrimitiveWithPaint on whichever canvas
 * the base apply supplies.
 */
package app.paint.operation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.sylador.pixelmotion.model.paint.performer.Primitives;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class PrimitiveOperation extends PaintOperation {
    private final int color;
    private final boolean filled;
    private final Paint paint;
    private final Primitives.Mode mode;
    private final RectF rect;
    private final int strokeWidth;

    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The rect and paint are held by reference, so changes made to them after construction
        // show up in later draws.
        Primitives.Companion.drawPrimitiveWithPaint(canvas, this.mode, this.rect, this.paint, this.color, this.strokeWidth, this.filled);
    }

    public PrimitiveOperation(Primitives.Mode mode, RectF primitiveRect, Paint paint, int color, int strokeWidth, boolean filled) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(primitiveRect, "primitiveRect");
        Intrinsics.checkNotNullParameter(paint, "paint");
        this.mode = mode;
        this.rect = primitiveRect;
        this.paint = paint;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.filled = filled;
        // The same int is kept in the color field for drawing and in the base class for getColor,
        // so both report the constructor value.
        setColor(Integer.valueOf(color));
    }
}
