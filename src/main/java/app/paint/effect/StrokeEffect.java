/*
 * Paints either a freehand path or a single square dot in white onto a project canvas to build a
 * mask, then records whether the resulting mask bitmap holds content. When backdrop is true, apply
 * uses the backdrop canvas and the preview bitmap; otherwise it uses the preview canvas and the
 * selection bitmap. It passes the stored path, width, point, anti-alias flag and overlap mode to
 * the static drawStrokeOrDot helper. The mask check uses the crop bounds for the backdrop,
 * updating the dirty flag, or the selection bounds otherwise, updating the mask state.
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
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.sylador.pixelmotion.model.paint.performer.Selection;
import com.sylador.pixelmotion.utils.NativeHelpers;

public final class StrokeEffect extends PaintOperation {
    public static final Companion Companion = new Companion();
    private boolean mirrored;
    private final boolean antiAlias;
    private final boolean mergeable = true;
    private final Path path;
    private final PointF point;
    private final Selection.OverlappingMode overlapMode;
    private final float strokeWidth;

    public StrokeEffect(Path path, float strokeWidth, PointF point, boolean antiAlias, Selection.OverlappingMode overlappingMode) {
        this.path = path;
        this.strokeWidth = strokeWidth;
        this.point = point;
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
        // A null canvas or a null mask bitmap makes apply do nothing.
        if (canvas != null && (bitmap = backdrop ? project.getPreviewBitmap() : project.getSelectionBitmap()) != null) {
            Companion.drawStrokeOrDot(canvas, this.path, this.strokeWidth, this.point, this.antiAlias, this.overlapMode);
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

        public final void drawStrokeOrDot(Canvas canvas, Path path, float strokeSize, PointF point, boolean antiAlias,
                Selection.OverlappingMode overlappingMode) {
            PaintFactory paintFactory = PaintFactory.INSTANCE;
            Paint paint = paintFactory.obtainPaint();
            paint.setStrokeWidth(strokeSize);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(antiAlias);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Round joins smooth the corners between path segments, and square caps extend each
            // open end by half the stroke width.
            paint.setStrokeCap(Paint.Cap.SQUARE);
            // Overlap handling runs before any drawing: REPLACE clears the canvas first, SUBTRACT
            // sets the subtract transfer mode on the paint, and other modes add to what is already
            // there.
            switch (overlappingMode) {
                case REPLACE:
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    break;
                case SUBTRACT:
                    paint.setXfermode(paintFactory.subtractXfermode());
                    break;
                default:
                    break;
            }
            // When point is set the path is ignored; the path is drawn only when point is null.
            if (point != null) {
                // a single point is drawn as a square of the stroke size
                paint.setStyle(Paint.Style.FILL);
                float halfSize = paint.getStrokeWidth() / 2;
                float x = point.x;
                float y = point.y;
                // For example, width 4 at point (10, 10) gives the rectangle from (8, 8) to (12,
                // 12).
                canvas.drawRect(x - halfSize, y - halfSize, x + halfSize, y + halfSize, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }
        }
    }
}
