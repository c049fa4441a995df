/*
 * Overwrites every pixel of the canvas it is given with the project's background color; PorterDuff
 * SRC replaces rather than blends, so transparent areas and existing strokes are both covered.
 */
package app.paint.operation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class FillBackgroundOperation extends PaintOperation {
    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        canvas.drawColor(project.getBackground(), PorterDuff.Mode.SRC);
    }
}
