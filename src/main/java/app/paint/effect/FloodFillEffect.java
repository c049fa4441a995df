/*
 * Builds a mask by flood filling from a start point and drawing the filled region in white onto a
 * project canvas. When backdrop is true, apply uses the backdrop canvas, the preview bitmap and
 * the frame's base bitmap; otherwise it uses the preview canvas, the selection bitmap and the
 * frame's work bitmap. It passes these, with the project's composite bitmap as scratch space, to
 * the static fillRegion helper. The mask bitmap is then checked against the crop or selection
 * bounds, and the result sets either the dirty flag or the mask state.
 */
package app.paint.effect;

import app.frame.FrameLayer;
import app.frame.Project;
import app.paint.operation.PaintOperation;
import app.util.PaintFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.sylador.pixelmotion.model.paint.performer.Selection;
import com.sylador.pixelmotion.utils.NativeHelpers;

public final class FloodFillEffect extends PaintOperation {
    public static final Companion Companion = new Companion();
    private boolean mirrored;
    private final boolean mergeable = true;
    private final Selection.OverlappingMode overlapMode;
    private final PointF startPoint;
    private final int tolerance;

    public FloodFillEffect(Selection.OverlappingMode overlappingMode, PointF startingPoint, int tolerance) {
        this.overlapMode = overlappingMode;
        this.startPoint = startingPoint;
        this.tolerance = tolerance;
    }

    @Override
    public boolean isMergeable() {
        return this.mergeable;
    }

    /**
     * Always false here, because mirrored is never assigned.
     */
    @Override
    public boolean isMirrored() {
        return this.mirrored;
    }

    @Override
    public void apply(Project project, boolean backdrop) {
        Canvas canvas;
        Bitmap bitmap;
        Bitmap sourceBitmap;
        FrameLayer frame = getFrame();
        // If the frame, canvas or mask bitmap is null, nothing is drawn and project state is left
        // as it was.
        if (frame != null && (canvas = backdrop ? project.getBackdropCanvas() : project.getPreviewCanvas()) != null && (bitmap = backdrop ? project.getPreviewBitmap() : project.getSelectionBitmap()) != null) {
            if (backdrop) {
                sourceBitmap = frame.getBaseBitmap();
            } else {
                sourceBitmap = frame.getOrCreateWorkBitmap();
            }
            if (sourceBitmap != null) {
                Bitmap compositeBitmap = project.getCompositeBitmap();
                if (compositeBitmap != null) {
                    Companion.fillRegion(sourceBitmap, compositeBitmap, bitmap, canvas, this.overlapMode, this.startPoint, this.tolerance);
                    if (backdrop) {
                        project.setDirty(NativeHelpers.extractMaskInfo(bitmap, project.getCropBounds()));
                        return;
                    }
                    project.getMaskState().setValue(NativeHelpers.extractMaskInfo(bitmap, project.getSelectionBounds()));
                }
            }
        }
    }

    /**
     * Stateless helper reached through the static Companion field; its private constructor keeps
     * that field the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final void fillRegion(Bitmap srcBitmap, Bitmap editBuffer, Bitmap clipBuffer, Canvas canvas,
                Selection.OverlappingMode overlappingMode, PointF startingPoint, int tolerance) {
            PaintFactory paintFactory = PaintFactory.INSTANCE;
            Paint paint = paintFactory.obtainPaint();
            paint.setColor(Color.WHITE);
            switch (overlappingMode) {
                case REPLACE:
                    // REPLACE clears the whole canvas before the fill lands, SUBTRACT changes how
                    // the white fill combines, and other modes draw over the existing content.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    break;
                case SUBTRACT:
                    paint.setXfermode(paintFactory.subtractXfermode());
                    break;
                default:
                    break;
            }
            // The scratch buffer is cleared first so that only pixels set by this fill reach the
            // canvas, not earlier contents of the composite bitmap.
            editBuffer.eraseColor(Color.TRANSPARENT);
            // tolerance is passed to the native fill as a fraction of 255
            NativeHelpers.floodFill(srcBitmap, editBuffer, null, (int) startingPoint.x, (int) startingPoint.y, -1,
                    tolerance / 255.0F, 0);
            canvas.drawBitmap(editBuffer, 0.0F, 0.0F, paint);
        }
    }
}
