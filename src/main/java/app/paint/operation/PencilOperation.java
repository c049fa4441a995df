/*
 * Records one pencil stroke as a path, a reflected path, a paint and optional start and end
 * points, and replays it through Pencil.Companion.drawPathWithPaint whenever the base apply calls
 * draw.
 */
package app.paint.operation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.sylador.pixelmotion.model.paint.performer.Pencil;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class PencilOperation extends PaintOperation {
    private final Paint paint;
    private final Path path;
    private final Path reflectedPath;
    private final PointF startPoint;
    private final PointF endPoint;

    public PencilOperation(Path path, Path reflectedPath, Paint paint, PointF startPoint, PointF endPoint) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(reflectedPath, "reflectedPath");
        Intrinsics.checkNotNullParameter(paint, "paint");
        this.path = path;
        this.reflectedPath = reflectedPath;
        this.paint = paint;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        // The color is recorded only for a paint without an xfermode; when one is set, getColor
        // stays null.
        if (paint.getXfermode() == null) {
            setColor(Integer.valueOf(paint.getColor()));
        }
    }

    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Both paths are passed on every draw, and startPoint and endPoint may be null since the
        // constructor does not check them.
        Pencil.Companion.drawPathWithPaint(canvas, this.path, this.reflectedPath, this.paint, this.startPoint, this.endPoint);
    }
}
