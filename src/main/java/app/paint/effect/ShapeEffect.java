/*
 * Draws a rectangle or oval in white onto a project canvas to build a mask, then records whether
 * the resulting mask bitmap holds content. When backdrop is true, apply uses the backdrop canvas
 * and the preview bitmap; otherwise it uses the preview canvas and the selection bitmap. It calls
 * the static drawShape helper with the stored mode, overlap mode, rectangle and anti-alias flag.
 * The mask check then uses the crop bounds for the backdrop, setting the dirty flag, or the
 * selection bounds otherwise, setting the mask state.
 */
package app.paint.effect;

import app.frame.Project;
import app.paint.operation.PaintOperation;
import app.util.PaintFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.sylador.pixelmotion.model.paint.performer.Selection;
import com.sylador.pixelmotion.utils.NativeHelpers;

public final class ShapeEffect extends PaintOperation {
    public static final Companion Companion = new Companion();
    private boolean mirrored;
    private final boolean antiAlias;
    private final boolean mergeable = true;
    private final RectF rect;
    private final Selection.OverlappingMode overlapMode;
    private final Selection.Mode mode;

    public ShapeEffect(Selection.Mode mode, Selection.OverlappingMode overlappingMode, RectF rect, boolean antiAlias) {
        this.mode = mode;
        this.overlapMode = overlappingMode;
        this.rect = rect;
        this.antiAlias = antiAlias;
    }

    @Override
    public boolean isMergeable() {
        return this.mergeable;
    }

    @Override
    public boolean isMirrored() {
        return this.mirrored;
    }

    @Override
    public void apply(Project project, boolean backdrop) {
        Bitmap bitmap;
        Canvas canvas = backdrop ? project.getBackdropCanvas() : project.getPreviewCanvas();
        // Nothing is drawn and no project state changes if either the canvas or the mask bitmap is
        // null.
        if (canvas != null && (bitmap = backdrop ? project.getPreviewBitmap() : project.getSelectionBitmap()) != null) {
            Companion.drawShape(canvas, this.mode, this.overlapMode, this.rect, this.antiAlias);
            if (backdrop) {
                project.setDirty(NativeHelpers.extractMaskInfo(bitmap, project.getCropBounds()));
                return;
            }
            project.getMaskState().setValue(NativeHelpers.extractMaskInfo(bitmap, project.getSelectionBounds()));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final void drawShape(Canvas canvas, Selection.Mode mode, Selection.OverlappingMode overlappingMode,
                RectF rect, boolean antiAlias) {
            PaintFactory paintFactory = PaintFactory.INSTANCE;
            Paint paint = paintFactory.obtainPaint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(antiAlias);
            switch (overlappingMode) {
                case REPLACE:
                    // REPLACE empties the canvas before drawing, SUBTRACT swaps in the subtract
                    // transfer mode, and any other overlap mode draws the shape over the existing
                    // content.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    break;
                case SUBTRACT:
                    paint.setXfermode(paintFactory.subtractXfermode());
                    break;
                default:
                    break;
            }
            switch (mode) {
                case RECT:
                    canvas.drawRect(rect, paint);
                    break;
                case OVAL:
                    canvas.drawOval(rect, paint);
                    break;
                // Any mode other than RECT or OVAL draws nothing, though REPLACE has already
                // cleared the canvas by this point.
                default:
                    return;
            }
        }
    }
}
