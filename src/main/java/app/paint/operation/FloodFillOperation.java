package app.paint.operation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.sylador.pixelmotion.model.paint.performer.FloodFill;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class FloodFillOperation extends PaintOperation {
    private final PointF startPoint;
    private final int color;
    private final int tolerance;
    private final int edgesSmoothLevel;
    private final int fillMode;
    private boolean basePass;

    public FloodFillOperation(PointF startingPoint, int color, int tolerance, int edgesSmoothLevel, int fillMode) {
        Intrinsics.checkNotNullParameter(startingPoint, "startingPoint");
        this.startPoint = startingPoint;
        this.color = color;
        this.tolerance = tolerance;
        this.edgesSmoothLevel = edgesSmoothLevel;
        this.fillMode = fillMode;
        // Recorded through setColor so getColor reports the fill color.
        setColor(Integer.valueOf(color));
    }

    @Override
    public void apply(Project project, boolean isPreview) {
        // Under a mask, draw receives the overlay copy instead of the base bitmap, so the pass is
        // remembered here rather than read from the bitmap.
        this.basePass = isPreview;
        super.apply(project, isPreview);
    }

    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The base pass pairs with the dirty flag and preview bitmap, as in PaintOperation.apply;
        // the other pass uses the mask state and selection bitmap.
        boolean baseApply = this.basePass;
        boolean useMask = baseApply ? project.isDirty() : project.getMaskState().getValue().booleanValue();
        // The mask is null when no mask applies.
        Bitmap mask = useMask ? baseApply ? project.getPreviewBitmap() : project.getSelectionBitmap() : null;
        FloodFill.Companion companion = FloodFill.Companion;
        Bitmap bitmapComposite = project.getCompositeBitmap();
        // Nothing is filled when the project has no composite bitmap.
        if (bitmapComposite != null) {
            companion.fill(bitmap, canvas, bitmapComposite, mask, this.startPoint, this.color, this.tolerance, this.edgesSmoothLevel, this.fillMode);
        }
    }
}
