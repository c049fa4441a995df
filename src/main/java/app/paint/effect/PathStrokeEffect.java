/*
 * Draws a path in white onto a project canvas to build a mask, then records whether the resulting
 * mask bitmap holds content. When backdrop is true, apply uses the backdrop canvas and the preview
 * bitmap; otherwise it uses the preview canvas and the selection bitmap. It then calls the static
 * strokePath helper. The overlap mode decides whether the canvas is cleared first, whether the
 * subtract transfer mode is used, or whether drawing simply adds. The mask check uses the crop
 * bounds for the backdrop and the selection bounds otherwise, and feeds the dirty flag or the mask
 * state.
 */
package app.paint.effect;

import app.frame.Project;
import app.paint.operation.PaintOperation;
import app.util.PaintFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.sylador.pixelmotion.model.paint.performer.Selection;
import com.sylador.pixelmotion.utils.NativeHelpers;

public final class PathStrokeEffect extends PaintOperation {
    public static final Companion Companion = new Companion();
    private boolean mirrored;
    private final boolean antiAlias;
    private final boolean mergeable = true;
    private final Path path;
    private final Selection.OverlappingMode overlapMode;

    public PathStrokeEffect(Path path, boolean antiAlias, Selection.OverlappingMode overlappingMode) {
        this.path = path;
        this.antiAlias = antiAlias;
        this.overlapMode = overlappingMode;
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
        if (canvas != null && (bitmap = backdrop ? project.getPreviewBitmap() : project.getSelectionBitmap()) != null) {
            // stroke is passed as false, so the path is filled and also outlined with a 1-pixel
            // stroke rather than only outlined.
            Companion.strokePath(canvas, this.path, false, this.antiAlias, this.overlapMode);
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

        public final void strokePath(Canvas canvas, Path path, boolean stroke, boolean antiAlias,
                Selection.OverlappingMode overlappingMode) {
            PaintFactory paintFactory = PaintFactory.INSTANCE;
            Paint paint = paintFactory.obtainPaint();
            paint.setStrokeWidth(1.0F);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(antiAlias);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            switch (overlappingMode) {
                case REPLACE:
                    // Clearing happens before the draw below; done afterwards, it would erase the
                    // new path as well.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    break;
                case SUBTRACT:
                    paint.setXfermode(paintFactory.subtractXfermode());
                    break;
                default:
                    break;
            }
            // Both branches draw the same path and differ only in style, with STROKE leaving the
            // interior empty.
            if (stroke) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            } else {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(path, paint);
            }
        }
    }
}
