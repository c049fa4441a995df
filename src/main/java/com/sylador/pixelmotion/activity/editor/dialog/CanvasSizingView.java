/*
 * Shows the current frame of a project inside a content area of contentWidth by contentHeight,
 * fitted and centered in the view over a checkerboard. With scaleContent set, the frame's layers
 * are stretched to fill that area. Otherwise they are drawn at project size, moved by a drag
 * offset and clipped to the area. onDraw recomputes scale on every draw, while touch events turn
 * drags into offsetX/offsetY in view pixels. The offsets are clamped and snapped to whole content
 * pixels, and getContentOffsetX/Y divide by scale to report them in content pixels.
 */
package com.sylador.pixelmotion.activity.editor.dialog;

import app.frame.Frame;
import app.frame.Project;

import app.util.PaintFactory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;


public final class CanvasSizingView extends View {
    private Project project;
    /**
     * Takes effect only when scaleContent is true. onDraw turns bitmap filtering off in every
     * other case.
     */
    private boolean bilinearFilter = true;

    /**
     * offsetX/offsetY are in view pixels, i.e. content pixels times scale. They measure from the
     * content rect's top-left corner to where the project's top-left is drawn.
     */
    private float offsetX;
    private float offsetY;


    private final Paint paint = new Paint();
    private final RectF contentRect = new RectF();
    private final PointF touchPoint = new PointF();

    /**
     * View pixels per content pixel. Each onDraw recomputes it, so a value given to setScale lasts
     * only until the next draw.
     */
    private float scale = 1.0f;

    public CanvasSizingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    /**
     * Default-argument constructor: mask bit 2 drops the AttributeSet and bit 4 forces
     * defStyleAttr to 0. The two-argument constructor passes mask 4, so it keeps its AttributeSet.
     */
    public CanvasSizingView(Context context, AttributeSet attributeSet, int i, int i2, DefaultConstructorMarker constructorMarker) {
        this(context, (i2 & 2) != 0 ? null : attributeSet, (i2 & 4) != 0 ? 0 : i);
    }

    private final void handleDrag(MotionEvent motionEvent) {
        float dx = motionEvent.getX() - this.touchPoint.x;
        float dy = motionEvent.getY() - this.touchPoint.y;
        // touchPoint is moved on every event, so each delta covers one move only, not the whole
        // drag since the press.
        this.touchPoint.set(motionEvent.getX(), motionEvent.getY());
        this.offsetX += dx;
        this.offsetY += dy;
        // Clamping happens only when the content area is at least the project size on both axes,
        // which keeps the project fully inside; otherwise the offset is left free. Example:
        // content 64 wide, project 32, scale 10 keeps offsetX within 0..320.
        if (this.contentWidth >= this.project.getWidth() && this.contentHeight >= this.project.getHeight()) {
            float f = this.offsetX;
            if (f < 0.0f) {
                this.offsetX = 0.0f;
            } else if (f > (this.contentWidth - this.project.getWidth()) * this.scale) {
                this.offsetX = (this.contentWidth - this.project.getWidth()) * this.scale;
            }
            float f2 = this.offsetY;
            if (f2 < 0.0f) {
                this.offsetY = 0.0f;
            } else if (f2 > (this.contentHeight - this.project.getHeight()) * this.scale) {
                this.offsetY = (this.contentHeight - this.project.getHeight()) * this.scale;
            }
        }
        invalidate();
    }

    public final void setContentSize(int width, int height) {
        this.contentWidth = width;
        this.contentHeight = height;
        invalidate();
    }

    public final boolean getBilinearFilter() {
        return this.bilinearFilter;
    }

    public final int getContentOffsetX() {
        // Truncates toward zero. After a release the offset is a multiple of scale, so this
        // division is whole up to float rounding.
        return (int) (this.offsetX / this.scale);
    }

    public final int getContentOffsetY() {
        return (int) (this.offsetY / this.scale);
    }

    public final Project getProject() {
        return this.project;
    }

    public final float getScale() {
        return this.scale;
    }

    public final boolean getScaleContent() {
        return this.scaleContent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Project project = this.project;
        if (project == null) {
            return;
        }
        Frame currentFrame = project.getCurrentFrame();
        if (currentFrame == null) {
            return;
        }
        // Letterboxing. Content that is wider relative to its height than the view fills the width
        // and is centered vertically; otherwise it fills the height and is centered horizontally.
        // Example: view 1000x500 and content 64x64 give aspect 1 < 2, scale 500/64 = 7.8125, width
        // 500 and left 250.
        float contentAspect = (float) this.contentWidth / this.contentHeight;
        float viewAspect = (float) getWidth() / getHeight();
        float fLeft = 0.0f;
        float fTop;
        float fWidth;
        float fHeight;
        if (contentAspect > viewAspect) {
            fWidth = getWidth();
            this.scale = fWidth / this.contentWidth;
            fHeight = this.contentHeight * this.scale;
            fTop = (getHeight() - fHeight) / 2;
        } else {
            fHeight = getHeight();
            this.scale = fHeight / this.contentHeight;
            fWidth = this.scale * this.contentWidth;
            fLeft = (getWidth() - fWidth) / 2;
            fTop = 0.0f;
        }
        this.contentRect.set(fLeft, fTop, fWidth + fLeft, fHeight + fTop);
        canvas.drawRect(this.contentRect, PaintFactory.INSTANCE.createCheckerPaint());
        Paint paint = this.paint;
        boolean filter = false;
        if (this.scaleContent && this.bilinearFilter) {
            filter = true;
        }
        paint.setFilterBitmap(filter);
        // The layers go on a layer of their own, so drawLayers' clearing keeps the checkerboard.
        if (this.scaleContent) {
            canvas.saveLayer(null, null);
            currentFrame.drawLayers(canvas, this.paint, this.contentRect, Color.TRANSPARENT);
            canvas.restore();
            return;
        }
        canvas.saveLayer(null, null);
        // The clip stops a shifted or larger project from drawing outside the fitted content area.
        canvas.clipRect(this.contentRect);
        RectF rectF = this.contentRect;
        // contentRect is reused as the destination rect: it is shifted by the offset and resized
        // to the project's size in view pixels. The next onDraw rebuilds it from scratch.
        rectF.left += this.offsetX;
        rectF.top += this.offsetY;
        rectF.right = rectF.left + (project.getWidth() * this.scale);
        RectF rectF2 = this.contentRect;
        rectF2.bottom = rectF2.top + (project.getHeight() * this.scale);
        currentFrame.drawLayers(canvas, this.paint, this.contentRect, Color.TRANSPARENT);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Without a project, touches go to the default View handling.
        if (this.project == null) {
            return super.onTouchEvent(motionEvent);
        }
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // In scaleContent mode no drag starts, but ACTION_UP still snaps the offsets.
            if (!this.scaleContent) {
                this.dragging = true;
                this.touchPoint.set(motionEvent.getX(), motionEvent.getY());
            }
        } else if (actionMasked == MotionEvent.ACTION_UP) {
            if (this.dragging) {
                handleDrag(motionEvent);
            }
            // snap the offset to whole content pixels
            this.offsetX = Math.round(this.offsetX / this.scale) * this.scale;
            this.offsetY = Math.round(this.offsetY / this.scale) * this.scale;
            this.dragging = false;
        } else if (actionMasked == MotionEvent.ACTION_MOVE && this.dragging) {
            handleDrag(motionEvent);
        }
        // Claims every event once a project is set, so later events of the same gesture keep
        // arriving here.
        return true;
    }

    public final void setBilinearFilter(boolean bilinearFilter) {
        this.bilinearFilter = bilinearFilter;
        invalidate();
    }

    public final void setProject(Project project) {
        this.project = project;
        // The content size resets to the project's size, or 1x1 without a project, so the aspect
        // divisions in onDraw always have nonzero divisors. The offsets keep their previous
        // values.
        this.contentWidth = project != null ? project.getWidth() : 1;
        this.contentHeight = project != null ? project.getHeight() : 1;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setScaleContent(boolean scaleContent) {
        this.scaleContent = scaleContent;
        invalidate();
    }

    public CanvasSizingView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private boolean scaleContent;
    /**
     * Start at 1 so that onDraw's aspect ratio has a nonzero divisor before setProject or
     * setContentSize runs.
     */
    private int contentWidth = 1;
    private int contentHeight = 1;
    /**
     * Set only on ACTION_DOWN while scaleContent is false. Move events are ignored unless it is
     * true.
     */
    private boolean dragging;
}
