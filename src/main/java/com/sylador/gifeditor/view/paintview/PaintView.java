/*
 * Shows a bitmap in a zoomable, pannable view and turns touches into paint strokes on it. Each
 * redraw renders into an off-screen buffer whose canvas carries the current zoom and pan, so
 * drawing happens in bitmap-space units: the bitmap sits at destBitmapPosition, and visibleRect
 * tracks which part of that space is on screen. setScale and translateCanvas must keep the canvas
 * transform and visibleRect in step. One-finger moves past a small threshold go to the active
 * PaintPerformer as start, progress and finish calls, and the finished PaintCommand is applied
 * through the BitmapSource; a second finger placed before that threshold switches to pinch zoom
 * and pan. Performer previews are painted into the source's edit buffer, which is then shown
 * instead of the bitmap.
 */
package com.sylador.gifeditor.view.paintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;
import com.sylador.gifeditor.dataaccess.model.paint.performer.PaintPerformer;
import com.sylador.gifeditor.utils.MathUtil;
import com.sylador.gifeditor.view.colordialog.AlphaPatternDrawable;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends View {
    /**
     * Move threshold in bitmap pixels, since touch distance is divided by scale: at scale 10 a
     * finger must move more than 7 screen pixels from its down point before a stroke begins, and
     * after that a second finger is refused.
     */
    static final float precision = 0.7f;
    /**
     * Zoom applied on a size change when no bitmap source is set.
     */
    private static final int DEFAULT_SCALE = 25;
    /**
     * Screen pixels per bitmap-space unit; setScale reads the old value for the canvas ratio
     * before overwriting it.
     */
    private float scale = 1f;

    /**
     * View-sized buffer that onDraw copies to the screen at (0,0) with no transform of its own.
     */
    private Bitmap displayBuffer;
    /**
     * Accumulates zoom and pan; onSizeChanged creates a new one, which is why scale and
     * visibleRect are reset there.
     */
    private Canvas displayCanvas;
    private Paint displayPaint;

    private Paint transparencyPatternPaint;

    private PaintPerformer paintPerformer;
    private PaintPerformer modalPaintPerformer;

    /**
     * Screen position of the previous event; each segment sent to the performer runs from here to
     * the new point.
     */
    private PointF lastTouchPoint = new PointF();
    private PointF newTouchPoint = new PointF();
    /**
     * Screen position at ACTION_DOWN, the origin for the move threshold.
     */
    private PointF firstTouchPoint = new PointF();
    /**
     * Centroid of the two pinch fingers at the previous event; panning follows its movement.
     */
    private PointF lastCenterPoint = new PointF();
    private float initialPointerDist;
    private float initialScale;
    /**
     * True while a pinch is in progress, so moves zoom and pan instead of drawing.
     */
    private boolean viewTransformed = false;
    /**
     * True once onStartDraw was called for the current stroke, so it runs once per stroke.
     */
    private boolean drawStarted = false;
    /**
     * When null, touches fall through to View and only the grey background and grid are drawn.
     */
    private BitmapSource destBitmapSource;
    /**
     * Bitmap top-left in bitmap space, set by chooseOptimalDestBitmapPositionAndScale; touch
     * mapping reads it without a null check.
     */
    private Point destBitmapPosition;
    private boolean isFreezed = false;
    private boolean drawShadow = false;
    /**
     * Part of bitmap space on screen; its width is the view width divided by scale.
     */
    private RectF visibleRect = new RectF();

    private List<PaintEventsListener> paintListeners = new ArrayList<PaintEventsListener>();

    /**
     * Reused each frame: dst is the bitmap area clipped to visibleRect in bitmap space, src the
     * same area relative to the bitmap origin.
     */
    private Rect bitmapSrcVisibleRect = new Rect();
    private Rect bitmapDstVisibleRect = new Rect();
    private PointF lastTouchPointInDestCoords = new PointF();
    private PointF newTouchPointInDestCoords = new PointF();
    /**
     * Reused x,y pairs of pointers 0 and 1 fed to the centroid.
     */
    private float[] points = new float[4];

    private ScaleLIstener scaleListener;

    /**
     * Reused by setScale for the transparency shader's local matrix.
     */
    private Matrix cachedTransparencyPatternMatrix = new Matrix();

    public PaintView(Context ctx) {
        super(ctx);
        init();
    }

    public PaintView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    private void init() {
        // Placeholder until onSizeChanged knows the view size.
        displayBuffer = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        displayCanvas = new Canvas(displayBuffer);
        displayPaint = new Paint();
        displayPaint.setAntiAlias(true);
        // Filtering off keeps zoomed-in bitmap pixels as sharp squares; drawCanvas turns it on
        // only below scale 1.
        displayPaint.setFilterBitmap(false);
        displayPaint.setDither(false);
        transparencyPatternPaint = AlphaPatternDrawable.generatePatternPaint(AlphaPatternDrawable.DEFAULT_PATTERN_CELL_SIZE, Color.WHITE, AlphaPatternDrawable.DEFAULT_PATTERN_COLOR2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While frozen the buffer is not redrawn, so the screen keeps the last rendered frame even
        // if scale, pan or performers change.
        if (!isFreezed) {
            drawCanvas();
        }
        canvas.drawBitmap(displayBuffer, 0, 0, null);
    }

    private void drawCanvas() {
        // Opaque grey fill covers the whole buffer regardless of zoom and pan, clearing the
        // previous frame.
        displayCanvas.drawARGB(255, 100, 100, 100);
        if (destBitmapSource != null && destBitmapPosition != null && destBitmapSource.getBitmap() != null) {
            if (drawShadow) {
                displayPaint.setColor(Color.DKGRAY);
                // Shadow blur grows with bitmap width: a 300-wide bitmap gives radius 10 offset 5
                // right and down, in bitmap units so it also grows with zoom.
                float radius = destBitmapSource.getBitmap().getWidth() / 30f;
                displayPaint.setShadowLayer(radius, radius / 2, radius / 2, Color.BLACK);
                displayCanvas.drawRect(
                        destBitmapPosition.x,
                        destBitmapPosition.y,
                        destBitmapPosition.x + destBitmapSource.getBitmap().getWidth(),
                        destBitmapPosition.y + destBitmapSource.getBitmap().getHeight(),
                        displayPaint);
                // Cleared at once because displayPaint is reused for the bitmap and grid draws.
                displayPaint.setShadowLayer(0, 0, 0, Color.BLACK);
            }

            // Smoothing only when zoomed out, where several bitmap pixels share one screen pixel.
            displayPaint.setFilterBitmap(scale < 1);

            // The int casts truncate, so the +1 on right and bottom keeps a partly visible last
            // column and row: bitmap at x 0 width 100 with visible right 40.6 gives right 41.
            bitmapDstVisibleRect.left = (int) Math.max(destBitmapPosition.x, visibleRect.left);
            bitmapDstVisibleRect.top = (int) Math.max(destBitmapPosition.y, visibleRect.top);
            bitmapDstVisibleRect.right = (int) Math.min(destBitmapPosition.x + destBitmapSource.getBitmap().getWidth(), visibleRect.right) + 1;
            bitmapDstVisibleRect.bottom = (int) Math.min(destBitmapPosition.y + destBitmapSource.getBitmap().getHeight(), visibleRect.bottom) + 1;

            // Src is dst shifted by the bitmap position; the right and bottom expressions reduce
            // to dst minus position, so both rects match in size and only the canvas scale
            // magnifies. Example: position x 10, dst 10..51 gives src 0..41.
            bitmapSrcVisibleRect.left = bitmapDstVisibleRect.left - destBitmapPosition.x;
            bitmapSrcVisibleRect.top = bitmapDstVisibleRect.top - destBitmapPosition.y;
            bitmapSrcVisibleRect.right = destBitmapSource.getBitmap().getWidth() - (destBitmapPosition.x + destBitmapSource.getBitmap().getWidth() - bitmapDstVisibleRect.right);
            bitmapSrcVisibleRect.bottom = destBitmapSource.getBitmap().getHeight() - (destBitmapPosition.y + destBitmapSource.getBitmap().getHeight() - bitmapDstVisibleRect.bottom);

            // The pattern is drawn one unit narrower and shorter so that, with the bitmap edge in
            // view, it stops at the edge; the larger rect is restored for the bitmap draw.
            bitmapDstVisibleRect.right--;
            bitmapDstVisibleRect.bottom--;
            displayCanvas.drawRect(bitmapDstVisibleRect, transparencyPatternPaint);
            bitmapDstVisibleRect.right++;
            bitmapDstVisibleRect.bottom++;
            // If either performer has a preview, both previews are painted into the edit buffer,
            // non-modal first so the modal one lands on top, and the edit buffer is shown in place
            // of the bitmap.
            if ((modalPaintPerformer != null && modalPaintPerformer.hasPreview()) ||
                    (paintPerformer != null && paintPerformer.hasPreview())) {
                Canvas editBufferCanvas = destBitmapSource.getEditBufferCanvas();
                if (paintPerformer != null && paintPerformer.hasPreview())
                    paintPerformer.drawPreview(editBufferCanvas);
                if (modalPaintPerformer != null && modalPaintPerformer.hasPreview())
                    modalPaintPerformer.drawPreview(editBufferCanvas);
                displayCanvas.drawBitmap(destBitmapSource.getEditBuffer(), bitmapSrcVisibleRect, bitmapDstVisibleRect, displayPaint);
            } else {
                displayCanvas.drawBitmap(destBitmapSource.getBitmap(), bitmapSrcVisibleRect, bitmapDstVisibleRect, displayPaint);
            }
        }
        // Lines fall on integer bitmap-space coordinates, the pixel borders, across the whole
        // visible area; width 0.02 is in bitmap units, half a screen pixel at scale 25.
        if (isNeedDrawGrid()) {
            displayPaint.setColor(0xFFcccccc);
            displayPaint.setStrokeWidth(0.02f);
            for (int i = (int) visibleRect.left; i <= visibleRect.right; i++) {
                displayCanvas.drawLine(i, visibleRect.top, i, visibleRect.bottom, displayPaint);
            }
            for (int j = (int) visibleRect.top; j <= visibleRect.bottom; j++) {
                displayCanvas.drawLine(visibleRect.left, j, visibleRect.right, j, displayPaint);
            }
        }
    }

    /**
     * Grid only above 10x zoom, where each bitmap pixel spans more than 10 screen pixels.
     */
    protected boolean isNeedDrawGrid() {
        return scale > 10;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped, as Bitmap.createBitmap rejects them.
        if (w != 0 && h != 0) {
            displayBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            displayCanvas = new Canvas(displayBuffer);
            // The fresh canvas has an identity transform, so scale and visibleRect are reset to
            // match it before the fit or default zoom.
            scale = 1f;
            visibleRect = new RectF(0, 0, w, h);
            if (destBitmapSource != null)
                chooseOptimalDestBitmapPositionAndScale();
            else
                setScale(DEFAULT_SCALE);
        }
    }

    /**
     * x and y are in bitmap units and visibleRect moves the opposite way: at scale 2 a 50-pixel
     * drag right passes 25 and visibleRect.left drops by 25.
     */
    public void translateCanvas(float x, float y) {
        displayCanvas.translate(x, y);
        visibleRect.offset(-x, -y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = true;
        // Without a source, events go to View's default handling; otherwise every event is
        // consumed.
        if (destBitmapSource == null) {
            res = super.onTouchEvent(event);
            return res;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstTouchPoint.x = event.getX();
                firstTouchPoint.y = event.getY();
                lastTouchPoint.x = firstTouchPoint.x;
                lastTouchPoint.y = firstTouchPoint.y;
                viewTransformed = false;
                // Screen to bitmap: divide by scale, add the visibleRect origin, subtract the
                // bitmap position. Example: x 100 at scale 4, visibleRect.left 10, position x 5
                // gives 30.
                lastTouchPointInDestCoords.x = (lastTouchPoint.x / scale + visibleRect.left - destBitmapPosition.x);
                lastTouchPointInDestCoords.y = (lastTouchPoint.y / scale + visibleRect.top - destBitmapPosition.y);
                for (PaintEventsListener paintListener : paintListeners) {
                    paintListener.onUserInteractionStart();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // getX() reads pointer index 0; the pinch starts only if that finger is still
                // within the threshold of its down point, otherwise the second finger is ignored.
                if (!viewTransformed && !(precision < Math.abs(event.getX() - firstTouchPoint.x) / scale || precision < Math.abs(event.getY() - firstTouchPoint.y) / scale)) {
                    viewTransformed = true;
                    initialScale = scale;
                    // Finger distance at pinch start; zoom then becomes initialScale times current
                    // distance over this one.
                    initialPointerDist = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                    points[0] = event.getX(0);
                    points[1] = event.getY(0);
                    points[2] = event.getX(1);
                    points[3] = event.getY(1);
                    lastCenterPoint = MathUtil.centroid(points);
                    // Pending performer state is discarded unless a long edit is in progress.
                    if (getPaintPerformer() != null && !getPaintPerformer().isOnLongEditingState()) {
                        getPaintPerformer().reset();
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (viewTransformed) {
                    if (event.getPointerCount() >= 2) {
                        if (event.getPointerCount() == 1) {
                            break;
                        }
                        float currentPointerDist = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                        // Example: initialScale 2 with fingers moving from 100 to 150 apart gives
                        // scale 3.
                        setScale(initialScale * currentPointerDist / initialPointerDist);
                        points[0] = event.getX(0);
                        points[1] = event.getY(0);
                        points[2] = event.getX(1);
                        points[3] = event.getY(1);
                        PointF currentCenterPoint = MathUtil.centroid(points);
                        // Centroid movement is in screen pixels; dividing by the just-applied
                        // scale pans in bitmap units so content follows the fingers.
                        translateCanvas((currentCenterPoint.x - lastCenterPoint.x) / scale, (currentCenterPoint.y - lastCenterPoint.y) / scale);
                        lastCenterPoint = currentCenterPoint;
                    }
                } else if (precision < Math.abs(event.getX() - firstTouchPoint.x) / scale || precision < Math.abs(event.getY() - firstTouchPoint.y) / scale) {
                    // Reached only past the threshold; smaller moves draw nothing.
                    newTouchPoint.x = event.getX();
                    newTouchPoint.y = event.getY();
                    if (getPaintPerformer() != null) {
                        if (!drawStarted) {
                            drawStarted = true;
                            // On the first qualifying move onStartDraw gets the ACTION_DOWN
                            // position, still held in lastTouchPointInDestCoords because it is
                            // recomputed only below.
                            getPaintPerformer().onStartDraw(destBitmapSource.getBitmap(), lastTouchPointInDestCoords);
                        }
                        // Both ends are remapped on each event because pan and zoom can change
                        // between events.
                        lastTouchPointInDestCoords.x = (lastTouchPoint.x / scale + visibleRect.left - destBitmapPosition.x);
                        lastTouchPointInDestCoords.y = (lastTouchPoint.y / scale + visibleRect.top - destBitmapPosition.y);
                        newTouchPointInDestCoords.x = (newTouchPoint.x / scale + visibleRect.left - destBitmapPosition.x);
                        newTouchPointInDestCoords.y = (newTouchPoint.y / scale + visibleRect.top - destBitmapPosition.y);
                        getPaintPerformer().onDrawProgress(destBitmapSource.getBitmap(), lastTouchPointInDestCoords, newTouchPointInDestCoords);
                    }
                    lastTouchPoint.set(newTouchPoint);
                }
                // lastTouchPoint follows the finger on every move, including sub-threshold and
                // pinch moves, so the first segment starts at the previous event, not at the down
                // point.
                lastTouchPoint.x = event.getX();
                lastTouchPoint.y = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Lifting after a pinch ends it without drawing.
                if (viewTransformed) {
                    viewTransformed = false;
                } else {
                    newTouchPoint.x = event.getX();
                    newTouchPoint.y = event.getY();
                    if (getPaintPerformer() != null) {
                        // A tap or a stroke that never passed the threshold still gets onStartDraw
                        // then drawFinish, so it can paint a single point.
                        if (!drawStarted) {
                            drawStarted = true;
                            getPaintPerformer().onStartDraw(destBitmapSource.getBitmap(), lastTouchPointInDestCoords);
                        }
                        lastTouchPointInDestCoords.x = (lastTouchPoint.x / scale + visibleRect.left - destBitmapPosition.x);
                        lastTouchPointInDestCoords.y = (lastTouchPoint.y / scale + visibleRect.top - destBitmapPosition.y);
                        newTouchPointInDestCoords.x = (newTouchPoint.x / scale + visibleRect.left - destBitmapPosition.x);
                        newTouchPointInDestCoords.y = (newTouchPoint.y / scale + visibleRect.top - destBitmapPosition.y);
                        PaintCommand edit = getPaintPerformer().drawFinish(destBitmapSource.getBitmap(), lastTouchPointInDestCoords, newTouchPointInDestCoords);
                        edit(edit);
                        // Reset only when a performer exists; with none it was never set.
                        drawStarted = false;
                    }
                    lastTouchPoint.set(newTouchPoint);
                }
                // Each up gets an end event, pairing with the start sent on down.
                for (PaintEventsListener paintListener : paintListeners) {
                    paintListener.onUserInteractionEnd();
                }
                invalidate();
                break;
            // A cancelled gesture, e.g. one a parent takes over, drops the partial stroke as a
            // pinch start does and ends the interaction, so the next stroke starts afresh.
            case MotionEvent.ACTION_CANCEL:
                viewTransformed = false;
                drawStarted = false;
                if (getPaintPerformer() != null && !getPaintPerformer().isOnLongEditingState()) {
                    getPaintPerformer().reset();
                }
                for (PaintEventsListener paintListener : paintListeners) {
                    paintListener.onUserInteractionEnd();
                }
                invalidate();
                break;
        }
        return res;
    }

    /**
     * Applies a command to the source and notifies listeners; a null command, which drawFinish may
     * return, does nothing.
     */
    public void edit(PaintCommand edit) {
        if (edit != null) {
            this.destBitmapSource.edit(edit);
            for (PaintEventsListener paintListener : paintListeners) {
                paintListener.onEditingPerformed();
            }
        }
    }

    public static float[] centroid(float[] points) {
        float[] centroid = {0.0f, 0.0f};

        for (int i = 0; i < points.length; i += 2) {
            centroid[0] += points[i];
            centroid[1] += points[i + 1];
        }

        int size = points.length / 2;

        centroid[0] /= size;
        centroid[1] /= size;

        return centroid;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Zooms about the centre of visibleRect: the canvas scales by the new-to-old ratio around that
     * point, then visibleRect becomes view size over scale around the same centre. Example: view
     * 1000 wide, scale 1 to 2 turns 0..1000 into 250..750. Does nothing while displayCanvas is
     * null.
     */
    public void setScale(float scale) {
        if (displayCanvas != null) {
            this.displayCanvas.scale(scale / this.scale, scale / this.scale, visibleRect.left + visibleRect.width() / 2f, visibleRect.top + visibleRect.height() / 2f);
            // width() still uses the old left and right here, so the shift is half the size
            // change.
            visibleRect.left = visibleRect.left + (visibleRect.width() - getWidth() / scale) / 2f;
            visibleRect.top = visibleRect.top + (visibleRect.height() - getHeight() / scale) / 2f;
            visibleRect.right = visibleRect.left + getWidth() / scale;
            visibleRect.bottom = visibleRect.top + getHeight() / scale;

            cachedTransparencyPatternMatrix.reset();
            // The shader shrinks by 10/scale while the canvas grows by scale, so checker cells
            // keep one screen size at any zoom; at scale 25 the matrix scale is 0.4.
            cachedTransparencyPatternMatrix.setScale(1f / scale * 10, 1f / scale * 10);
            transparencyPatternPaint.getShader().setLocalMatrix(cachedTransparencyPatternMatrix);

            // Stored only after the ratio above used the old value.
            this.scale = scale;
            if (scaleListener != null) scaleListener.onScaleChanged();
            invalidate();
        }
    }

    public Bitmap getDestBitmap() {
        return destBitmapSource.getBitmap();
    }

    /**
     * Fits only when asked and the view has a size; otherwise the next onSizeChanged fits it once
     * a source is set.
     */
    public void setDestBitmapSource(BitmapSource destBitmapSource, boolean chooseOptimalScale) {
        this.destBitmapSource = destBitmapSource;
        if (chooseOptimalScale && destBitmapSource != null && getWidth() != 0 && getHeight() != 0)
            chooseOptimalDestBitmapPositionAndScale();
    }

    public void chooseOptimalDestBitmapPositionAndScale() {
        if (destBitmapSource == null || destBitmapSource.getBitmap() == null)
            return;
        Bitmap bitmap = destBitmapSource.getBitmap();
        // Centred on the centre of visibleRect, which setScale keeps fixed while it zooms, so a
        // pan does not move the bitmap off-centre. Example: an unpanned 1080×1920 view with a
        // 200×100 bitmap gives position (440, 910) and scale 5.4.
        this.destBitmapPosition = new Point((int) visibleRect.centerX() - bitmap.getWidth() / 2, (int) visibleRect.centerY() - bitmap.getHeight() / 2);
        // The smaller axis ratio fits the whole bitmap and leaves margins on the other axis.
        float optimalScale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        setScale(optimalScale);
    }

    public void setPaintPerformer(PaintPerformer paintPerformer) {
        this.paintPerformer = paintPerformer;
    }

    /**
     * @return modalPaintPerformer if present, paintPerformer otherwise
     */
    public PaintPerformer getPaintPerformer() {
        return modalPaintPerformer != null ? modalPaintPerformer : paintPerformer;
    }

    public PaintPerformer getNonModalPaintPerformer() {
        return paintPerformer;
    }

    public void registerPaintListener(PaintEventsListener paintListener) {
        this.paintListeners.add(paintListener);
    }

    public void unregisterPaintListener(PaintEventsListener paintListener) {
        this.paintListeners.remove(paintListener);
    }

    public boolean isFreezed() {
        return isFreezed;
    }

    public void setFreezed(boolean freezed) {
        isFreezed = freezed;
    }

    public void setDrawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
    }

    /**
     * The modal performer takes touch input through getPaintPerformer, and its preview is drawn
     * over the non-modal one.
     */
    public void setModalPaintPerformer(PaintPerformer processor) {
        this.modalPaintPerformer = processor;
    }

    public void zoom(boolean zoomIn) {
        // In multiplies by 1.25 and out by 0.75, so they do not cancel: 4 goes to 3, then 3.75.
        Animation a = new PaintViewZoomAnimation(this, getScale(), zoomIn ? getScale() * 1.25f : getScale() - getScale() / 4f);
        a.setDuration(500);
        a.setInterpolator(new DecelerateInterpolator());
        startAnimation(a);
    }

    public void setScaleListener(ScaleLIstener scaleListener) {
        this.scaleListener = scaleListener;
    }

    public PaintPerformer getModalPaintPerformer() {
        return modalPaintPerformer;
    }

    public ScaleLIstener getScaleListener() {
        return scaleListener;
    }

    /**
     * Start comes on each ACTION_DOWN, end on each ACTION_UP or ACTION_CANCEL, and
     * onEditingPerformed after each non-null command given to edit.
     */
    public interface PaintEventsListener {
        void onUserInteractionStart();

        void onUserInteractionEnd();

        void onEditingPerformed();
    }

    /**
     * drawCanvas paints previews on getEditBufferCanvas, then draws getEditBuffer with the src
     * rect computed from getBitmap's size, so the two bitmaps should share that size.
     */
    public interface BitmapSource {
        Bitmap getBitmap();

        void edit(PaintCommand edit);

        void undoEdit();

        Bitmap getEditBuffer();

        Canvas getEditBufferCanvas();

    }

    /**
     * Called after every setScale, so on each pinch move and animation frame.
     */
    public interface ScaleLIstener {
        void onScaleChanged();
    }

}
