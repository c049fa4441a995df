/*
 * Base class for one edit to a frame layer. apply picks the target bitmap and canvas, decides
 * whether a mask applies, and calls the subclass's draw either on the layer canvas or on a shared
 * overlay that is then masked and composited back. Subclasses override draw for drawing and
 * afterApply for follow-up work; getColor returns what setColor stored, which stays null until a
 * subclass sets it.
 */
package app.paint.operation;

import app.util.PaintFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public abstract class PaintOperation {
    private Integer color;
    private FrameLayer frame;
    private final boolean mergeable = true;
    private boolean maskEnabled = true;
    private final boolean mirrored = false;

    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
    }

    public void afterApply(Project project) {
        Intrinsics.checkNotNullParameter(project, "project");
    }

    public void apply(Project project, boolean isPreview) {
        Bitmap originalBitmap;
        Canvas canvas;
        Intrinsics.checkNotNullParameter(project, "project");
        // Nothing is drawn when no frame is set or, when isPreview is true, when the layer has no
        // base bitmap; for false the work bitmap is created on demand.
        FrameLayer frame = getFrame();
        if (frame == null) {
            return;
        }
        if (isPreview) {
            originalBitmap = frame.getBaseBitmap();
            if (originalBitmap == null) {
                return;
            }
        } else {
            originalBitmap = frame.getOrCreateWorkBitmap();
        }
        if (isPreview) {
            canvas = frame.ensureBaseCanvas();
        } else {
            canvas = frame.getWorkCanvas();
        }
        if (canvas == null) {
            return;
        }
        // A true isPreview pairs the dirty flag with the preview bitmap as mask; false pairs the
        // mask state with the selection bitmap.
        boolean shouldUseMask = isPreview ? project.isDirty() : project.getMaskState().getValue().booleanValue();
        if (isMaskEnabled() && shouldUseMask) {
            Bitmap bitmapOverlay = project.getOverlayBitmap();
            // If the overlay, its canvas or the mask bitmap is missing, the operation is skipped
            // entirely rather than drawn unmasked.
            if (bitmapOverlay == null) {
                return;
            }
            Canvas canvasOverlay = project.getOverlayCanvas();
            if (canvasOverlay == null) {
                return;
            }
            Bitmap bitmapMask = isPreview ? project.getPreviewBitmap() : project.getSelectionBitmap();
            if (bitmapMask == null) {
                return;
            }
            // Draw on an overlay copy, keep only the masked part, then cut it out of the layer and paste it in
            canvasOverlay.drawBitmap(originalBitmap, 0.0f, 0.0f, PaintFactory.INSTANCE.createSrcPaint());
            // draw receives the overlay here, so subclasses must use the bitmap and canvas passed
            // in rather than the frame's own.
            draw(project, frame, bitmapOverlay, canvasOverlay);
            Paint maskPaint = PaintFactory.INSTANCE.obtainPaint();
            maskPaint.setXfermode(PaintFactory.INSTANCE.getDstInXfermode());
            canvasOverlay.drawBitmap(bitmapMask, 0.0f, 0.0f, maskPaint);
            maskPaint.setXfermode(PaintFactory.INSTANCE.getDstOutXfermode());
            canvas.drawBitmap(bitmapMask, 0.0f, 0.0f, maskPaint);
            canvas.drawBitmap(bitmapOverlay, 0.0f, 0.0f, null);
        } else {
            draw(project, frame, originalBitmap, canvas);
        }
    }

    public boolean requiresLayer() {
        return false;
    }

    public boolean isMergeable() {
        return this.mergeable;
    }

    public boolean isMaskEnabled() {
        return this.maskEnabled;
    }

    public boolean isMirrored() {
        return this.mirrored;
    }

    public Integer getColor() {
        return this.color;
    }

    public void setFrame(FrameLayer frameLayer) {
        this.frame = frameLayer;
    }

    public FrameLayer getFrame() {
        return this.frame;
    }

    public void setColor(Integer color) {
        this.color = color;
    }
}
