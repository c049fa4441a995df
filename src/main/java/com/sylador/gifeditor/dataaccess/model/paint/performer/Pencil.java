/*
 * Freehand stroke tool that builds a smoothed Path during a gesture and turns it into a
 * PencilPaintCommand with copies of the path and the paint. A tap with no movement becomes a
 * square dot the size of the stroke width. drawPathWithPaint is also used when a command is
 * replayed. Eraser reuses all of this with its own paint setup.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.sylador.gifeditor.dataaccess.model.paint.command.PencilPaintCommand;

/**
 * Карандаш
 */
public class Pencil extends PaintPerformer {

    private static final String KEY_PENCIL_STROKE_WIDTH = "pencil_stroke_width";
    private static final String KEY_PENCIL_ANTIALIAS = "pencil_antialias";

    /**
     * Protected so Eraser can change its color and transfer mode.
     */
    protected Paint currentPaint = new Paint();

    private float strokeWidth = 1;
    private boolean antialias = false;
    private PointF initialPoint = new PointF();
    private Path currentPath = new Path();
    /**
     * hasPreview becomes true on the first move; hasPath records whether any curve segment was
     * added since the gesture started.
     */
    private boolean hasPreview = false;
    private boolean hasPath = false;

    public Pencil() {
        currentPaint.setColor(PaintPerformer.getForegroundColor());
        currentPaint.setStrokeWidth(strokeWidth);
        currentPaint.setAntiAlias(antialias);
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setStrokeJoin(Paint.Join.ROUND);
        currentPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    @Override
    public void onStartDraw(Bitmap destBitmap, PointF initialPoint) {
        hasPath = false;
        this.initialPoint.set(initialPoint);
        currentPath.reset();
        currentPath.moveTo(initialPoint.x, initialPoint.y);
    }

    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF lastPosition, PointF newPosition) {
        hasPreview = true;
        // The last point is the control point and the midpoint is the end point: last (10,10) and
        // new (20,30) add a curve ending at (15,20).
        currentPath.quadTo(lastPosition.x, lastPosition.y, (newPosition.x + lastPosition.x) / 2, (newPosition.y + lastPosition.y) / 2);
        hasPath = true;
    }

    @Override
    public PencilPaintCommand drawFinish(Bitmap destBitmap, PointF lastPosition, PointF finalPosition) {
        // Closes the path at the point where the finger was lifted.
        currentPath.lineTo(finalPosition.x, finalPosition.y);

        // The path and paint are copied so resetting currentPath or changing the paint later does
        // not change the command. initialPoint is passed only for a tap, meaning no onDrawProgress
        // call.
        PencilPaintCommand paintCommand =
                new PencilPaintCommand(new Path(currentPath), new Paint(currentPaint), hasPath ? null : new PointF(initialPoint.x, initialPoint.y));

        // Clears the gesture state so the next onStartDraw starts from an empty path.
        currentPath.reset();
        hasPreview = false;
        hasPath = false;

        return paintCommand;
    }

    @Override
    public boolean hasPreview() {
        return hasPreview;
    }

    @Override
    public void drawPreview(Canvas destBitmapCanvas) {
        if (hasPreview()) {
            drawPathWithPaint(destBitmapCanvas, currentPath, currentPaint, hasPath ? null : initialPoint);
        }
    }

    @Override
    public void reset() {
        // Drops the unfinished stroke and hides the preview.
        currentPath.reset();
        hasPreview = false;
    }

    @Override
    public void loadPrefs(SharedPreferences preferences) {
        // Width defaults to 1 and antialias to false when nothing is saved.
        setStrokeWidth(preferences.getFloat(KEY_PENCIL_STROKE_WIDTH, 1));
        setAntialias(preferences.getBoolean(KEY_PENCIL_ANTIALIAS, false));
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        editor.putFloat(KEY_PENCIL_STROKE_WIDTH, strokeWidth);
        editor.putBoolean(KEY_PENCIL_ANTIALIAS, antialias);
    }

    /**
     * Changes the style of the paint it is given: FILL for a dot, STROKE for a path. A dot is a
     * square centered on the point with side equal to the stroke width, so width 4 at (10,10)
     * covers 8..12 on both axes.
     */
    public static void drawPathWithPaint(Canvas destBitmapCanvas, Path path, Paint paint, PointF initialPoint) {
        if (initialPoint != null) {
            paint.setStyle(Paint.Style.FILL);
            float d = paint.getStrokeWidth() / 2;
            destBitmapCanvas.drawRect(
                    initialPoint.x - d, initialPoint.y - d, initialPoint.x + d, initialPoint.y + d,
                    paint
            );
        } else {
            paint.setStyle(Paint.Style.STROKE);
            destBitmapCanvas.drawPath(path, paint);
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Values of zero or less are ignored and the previous width is kept.
     */
    public void setStrokeWidth(float strokeWidth) {
        if (strokeWidth > 0) {
            this.strokeWidth = strokeWidth;
            currentPaint.setStrokeWidth(strokeWidth);
        }
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
        currentPaint.setAntiAlias(antialias);
    }

    @Override
    public void updateForegroundColor() {
        super.updateForegroundColor();
        // Copies the shared foreground color into this tool's paint.
        currentPaint.setColor(PaintPerformer.getForegroundColor());
    }
}
