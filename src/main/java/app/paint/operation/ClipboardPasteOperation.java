/*
 * Pastes the clipboard bitmap onto a layer, stretched onto the quadrilateral given by coords,
 * optionally erasing the target area first. Mask support is off, so the base apply draws straight
 * onto the layer canvas.
 */
package app.paint.operation;

import app.util.PaintFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import kotlin.jvm.internal.Intrinsics;
import app.frame.ClipboardData;
import app.frame.FrameLayer;
import app.frame.Project;

public final class ClipboardPasteOperation extends PaintOperation {
    private final ClipboardData clipboardData;
    private final float[] coords;
    private final boolean filterBitmap;
    private final Bitmap selBitmap;
    private final boolean useSelBitmap;
    private final boolean maskEnabled = false;

    @Override
    public boolean isMaskEnabled() {
        return this.maskEnabled;
    }

    public ClipboardPasteOperation(ClipboardData clipboardData, float[] coords, boolean filterBitmap, boolean useSelBitmap, Bitmap selBitmap) {
        Intrinsics.checkNotNullParameter(clipboardData, "clipboardData");
        Intrinsics.checkNotNullParameter(coords, "coords");
        this.clipboardData = clipboardData;
        this.coords = coords;
        this.filterBitmap = filterBitmap;
        this.useSelBitmap = useSelBitmap;
        this.selBitmap = selBitmap;
    }

    @Override
    public void draw(Project project, FrameLayer frame, Bitmap bitmap, Canvas canvas) {
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Paint paint = PaintFactory.INSTANCE.obtainPaint();
        paint.setFilterBitmap(this.filterBitmap);
        // With useSelBitmap and no selection bitmap, the whole canvas is replaced by transparent
        // pixels; with one, it is drawn through the DstOut xfermode from PaintFactory, and the
        // xfermode is cleared again so the paste below draws normally.
        if (this.useSelBitmap) {
            if (this.selBitmap == null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            } else {
                paint.setXfermode(PaintFactory.INSTANCE.getDstOutXfermode());
                canvas.drawBitmap(this.selBitmap, 0.0f, 0.0f, paint);
                paint.setXfermode(null);
            }
        }
        // A 1 by 1 mesh has (1+1)*(1+1) = 4 vertices, so coords must hold at least 8 floats from
        // offset 0, as x,y pairs ordered top-left, top-right, bottom-left, bottom-right.
        canvas.drawBitmapMesh(this.clipboardData.getBitmap(), 1, 1, this.coords, 0, null, 0, paint);
    }
}
