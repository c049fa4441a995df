package app.paint.operation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.sylador.pixelmotion.model.paint.performer.FloodFill;

import collections.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class FloodFillOperation extends PaintOperation {
    private final PointF startPoint;
    private final int color;
    private final int tolerance;
    private final int alphaThreshold;
    private final int fillMode;

    public FloodFillOperation(PointF startingPoint, int color, int tolerance, int alphaThreshold, int fillMode) {
        Intrinsics.checkNotNullParameter(startingPoint, "startingPoint");
        this.startPoint = startingPoint;
        this.color = color;
        this.tolerance = tolerance;
        this.alphaThreshold = alphaThreshold;
        this.fillMode = fillMode;
        // Recorded through setColor so getColor reports the fill color.
        setColor(Integer.valueOf(color));
    }

    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Drawing into the base bitmap pairs with the dirty flag and preview bitmap, as in
        // PaintOperation.apply; any other target, including the overlay, uses the mask state and
        // selection bitmap.
        boolean baseApply = Intrinsics.areEqual(bitmap, frame.getBaseBitmap());
        boolean hasAlpha = baseApply ? project.isDirty() : ((Boolean) project.getMaskState().getValue()).booleanValue();
        // The mask is null when no mask applies.
        Bitmap mask = hasAlpha ? baseApply ? project.getPreviewBitmap() : project.getSelectionBitmap() : null;
        FloodFill.Companion companion = FloodFill.Companion;
        Bitmap bitmapComposite = project.getCompositeBitmap();
        // Nothing is filled when the project has no composite bitmap.
        if (bitmapComposite != null) {
            companion.fill(bitmap, canvas, bitmapComposite, mask, this.startPoint, this.color, this.tolerance, this.alphaThreshold, this.fillMode);
        }
    }
}
