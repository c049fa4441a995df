/*
 * Lets a user reshape, rotate or move a four-cornered shape by touch, keeping eight draggable
 * guides (four corners and four edge midpoints) in step with a float[8] of corner coordinates
 * obtained from the Callback. A gesture runs onStartDraw, then onDrawProgress any number of times,
 * then drawFinish. The start call either grabs the guide under the finger and snapshots every
 * guide's start position, or begins a whole-shape drag. A grabbed guide's move reshapes the quad
 * according to the current Mode and writes corners back through updateCallbackCoords. A
 * whole-shape drag shifts the callback coords and rebuilds the guides with updateGuidesCoords,
 * while drawPostDrawStep renders everything and records the canvas scale used by hit-testing and
 * the tap check.
 */
package com.sylador.pixelmotion.model.paint.performer.util;

import app.util.DisplayUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sylador.pixelmotion.PMApp;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MeshTransformationHelper {
    private static final String TAG = MeshTransformationHelper.class.getSimpleName();
    private final Callback callback;

    /**
     * Canvas zoom factor from the latest onStartDraw or drawPostDrawStep; drawFinish multiplies
     * content-space travel by it to compare against the screen-space dragThreshold.
     */
    private float scale;

    private final Paint strokePaint;
    private final RectF tempRect;
    private final Path outlinePath;

    /**
     * Indices 0-3 are the corners top-left, top-right, bottom-right, bottom-left; 4-7 are the
     * midpoints of the top, right, bottom and left edges, always recomputed from the corners by
     * updateMiddleGuides rather than stored independently.
     */
    private TransformationGuide[] guides;

    private float guideSize;
    private float touchRadius;
    private float dragThreshold;
    /**
     * Path length of the current whole-shape drag in content units, summed from each step's delta
     * and reset at touch-down when no guide is hit.
     */
    private float travelDistance;

    private Mode mode;

    private PointF startPoint;
    /**
     * Guide grabbed at touch-down; null means the gesture drags the whole shape. Only drawFinish
     * clears it.
     */
    private TransformationGuide activeGuide;

    public static final Companion Companion = new Companion(null);

    /**
     * RESIZE drags a corner while its two neighbours follow and enables the midpoint guides;
     * ROTATE turns all corners about their centroid; FREE hands the move to the base guide
     * behaviour alone.
     */
    public enum Mode {
        RESIZE,
        ROTATE,
        FREE
    }

    public MeshTransformationHelper(Callback callback) {
        super();
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
        this.strokePaint = new Paint();
        this.tempRect = new RectF();
        this.outlinePath = new Path();
        this.scale = 1.0f;
        this.mode = Mode.RESIZE;

        // Pixel sizes converted from dp, so the application must be available when the helper is
        // built: guideSize is the drawn handle size, touchRadius the hit radius, and dragThreshold
        // the screen distance below which a whole-shape gesture counts as a tap.
        this.guideSize = DisplayUtils.INSTANCE.dpToPx(PMApp.Companion.requireApp(), 10);
        this.touchRadius = DisplayUtils.INSTANCE.dpToPx(PMApp.Companion.requireApp(), 15);
        this.dragThreshold = DisplayUtils.INSTANCE.dpToPx(PMApp.Companion.requireApp(), 10);
        this.guides = new TransformationGuide[0];
        this.guides = new TransformationGuide[]{new TransformationGuide() {  //top-left
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                switch (getMode()) {
                    case FREE:
                        super.move(from, to);
                        updateCallbackCoords();
                        return;
                    case RESIZE:
                        super.move(from, to);
                        // Top-left's neighbours are bottom-left (left edge) and top-right (top
                        // edge); each slides only along its edge's centre-to-midpoint direction.
                        alignGuideToEdge(this, to, guides[3]);
                        alignGuideToEdge(this, to, guides[1]);
                        updateMiddleGuides();
                        updateCallbackCoords();
                        return;
                    case ROTATE:
                        // Midpoint guides are not refreshed here because they are neither drawn
                        // nor hit-tested outside RESIZE; setMode rebuilds them on return to
                        // RESIZE.
                        rotateGuides(this, to);
                        updateCallbackCoords();
                        return;
                    default:
                        return;
                }
            }
        }, new TransformationGuide() {  //top-right
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                switch (getMode()) {
                    case FREE:
                        super.move(from, to);
                        updateCallbackCoords();
                        return;
                    case RESIZE:
                        super.move(from, to);
                        alignGuideToEdge(this, to, guides[0]);
                        alignGuideToEdge(this, to, guides[2]);
                        updateMiddleGuides();
                        updateCallbackCoords();
                        return;
                    case ROTATE:
                        rotateGuides(this, to);
                        updateCallbackCoords();
                        return;
                    default:
                        return;
                }
            }
        }, new TransformationGuide() {  //bottom-right
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                switch (getMode()) {
                    case FREE:
                        super.move(from, to);
                        updateCallbackCoords();
                        return;
                    case RESIZE:
                        super.move(from, to);
                        // Bottom-right pairs with top-right (right edge) and bottom-left (bottom
                        // edge).
                        alignGuideToEdge(this, to, guides[1]);
                        alignGuideToEdge(this, to, guides[3]);
                        updateMiddleGuides();
                        updateCallbackCoords();
                        return;
                    case ROTATE:
                        rotateGuides(this, to);
                        updateCallbackCoords();
                        return;
                    default:
                        return;
                }
            }
        }, new TransformationGuide() {  //bottom-left
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                switch (getMode()) {
                    case FREE:
                        super.move(from, to);
                        updateCallbackCoords();
                        return;
                    case RESIZE:
                        super.move(from, to);
                        alignGuideToEdge(this, to, guides[0]);
                        alignGuideToEdge(this, to, guides[2]);
                        updateMiddleGuides();
                        updateCallbackCoords();
                        return;
                    case ROTATE:
                        rotateGuides(this, to);
                        updateCallbackCoords();
                        return;
                    default:
                        return;
                }
            }
        }, new TransformationGuide() {  // top-middle
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                // The top-middle guide and both top corners shift by the same amount along one
                // direction, so the top edge moves in or out without tilting; updateMiddleGuides
                // then recomputes every midpoint from the new corners.
                alignGuideToCorner(this, to, guides[4]);
                alignGuideToCorner(this, to, guides[0]);
                alignGuideToCorner(this, to, guides[1]);
                updateMiddleGuides();
                updateCallbackCoords();
            }
        }, new TransformationGuide() {  // right-middle
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                alignGuideToCorner(this, to, guides[5]);
                alignGuideToCorner(this, to, guides[1]);
                alignGuideToCorner(this, to, guides[2]);
                updateMiddleGuides();
                updateCallbackCoords();
            }
        }, new TransformationGuide() {  // bottom-middle
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                alignGuideToCorner(this, to, guides[6]);
                alignGuideToCorner(this, to, guides[3]);
                alignGuideToCorner(this, to, guides[2]);
                updateMiddleGuides();
                updateCallbackCoords();
            }
        }, new TransformationGuide() {  // left-middle
            @Override
            public void move(PointF from, PointF to) {
                Intrinsics.checkNotNullParameter(from, "from");
                Intrinsics.checkNotNullParameter(to, "to");
                alignGuideToCorner(this, to, guides[7]);
                alignGuideToCorner(this, to, guides[0]);
                alignGuideToCorner(this, to, guides[3]);
                updateMiddleGuides();
                updateCallbackCoords();
            }
        }};
    }

    /**
     * Turns the four corners about the centroid of their snapshot positions by the signed angle
     * between the dragged guide's current position and the touch point, both measured from that
     * centre.
     */
    private final void rotateGuides(TransformationGuide draggedGuide, PointF to) {
        float cx = (guides[0].getStartDrawPosition().x + guides[1].getStartDrawPosition().x + guides[2].getStartDrawPosition().x + guides[3].getStartDrawPosition().x) / 4f;
        float cy = (guides[0].getStartDrawPosition().y + guides[1].getStartDrawPosition().y + guides[2].getStartDrawPosition().y + guides[3].getStartDrawPosition().y) / 4f;
        float ax = draggedGuide.getPosition().x - cx;
        float ay = draggedGuide.getPosition().y - cy;
        float bx = to.x - cx;
        float by = to.y - cy;
        // atan2(cross, dot) gives the signed angle from a to b. Example: centre (50,50), dragged
        // guide at (100,0), to at (100,100): a=(50,-50), b=(50,50), cross=5000, dot=0, so angle is
        // pi/2 and (100,0) rotates to (100,100).
        float angle = (float) Math.atan2((ax * by) - (ay * bx), (ax * bx) + (ay * by));
        // Rotates current positions, not snapshots, so each call applies only the change since the
        // previous step and the dragged corner lands on the ray from the centre through to, at its
        // old distance.
        for (int i = 0; i < 4; i++) {
            TransformationGuide guide = guides[i];
            float sinA = (float) Math.sin(angle);
            float cosA = (float) Math.cos(angle);
            PointF position = guide.getPosition();
            position.x -= cx;
            position.y -= cy;
            float newX = (position.x * cosA) - (position.y * sinA);
            float newY = (position.x * sinA) + (position.y * cosA);
            position.x = newX + cx;
            position.y = newY + cy;
        }
    }

    // Moves the linked guide along the direction from the shape center to the edge midpoint.
    private final void alignGuideToEdge(TransformationGuide draggedGuide, PointF to, TransformationGuide linkedGuide) {
        // Centre comes from the snapshot corners, so it stays fixed for the whole gesture however
        // far the guides have moved.
        float centerX = (guides[0].getStartDrawPosition().x + guides[1].getStartDrawPosition().x + guides[2].getStartDrawPosition().x + guides[3].getStartDrawPosition().x) / 4f;
        float centerY = (guides[0].getStartDrawPosition().y + guides[1].getStartDrawPosition().y + guides[2].getStartDrawPosition().y + guides[3].getStartDrawPosition().y) / 4f;
        float dx = to.x - draggedGuide.getStartDrawPosition().x;
        float dy = to.y - draggedGuide.getStartDrawPosition().y;
        float edgeMidX = (draggedGuide.getStartDrawPosition().x + linkedGuide.getStartDrawPosition().x) / 2f;
        float edgeMidY = (draggedGuide.getStartDrawPosition().y + linkedGuide.getStartDrawPosition().y) / 2f;
        float dirX = edgeMidX - centerX;
        float dirY = edgeMidY - centerY;
        // If the edge midpoint coincides with the centre, length is 0 and the float division
        // produces NaN for the linked guide.
        float length = (float) Math.sqrt((dirX * dirX) + (dirY * dirY));
        float dirX2 = dirX / length;
        float dirY2 = dirY / length;
        // Only the part of the drag along the outward direction is applied. Example: square
        // (0,0),(100,0),(100,100),(0,100); dragging top-left to (-10,-20) moves bottom-left by
        // projection 10 along (-1,0) to (-10,100), and top-right by 20 along (0,-1) to (100,-20),
        // so the square stays a rectangle.
        float projection = (dx * dirX2) + (dy * dirY2);
        linkedGuide.getPosition().x = linkedGuide.getStartDrawPosition().x + (dirX2 * projection);
        linkedGuide.getPosition().y = linkedGuide.getStartDrawPosition().y + (dirY2 * projection);
    }

    // Moves the linked guide along the direction from the shape center to the dragged guide.
    private final void alignGuideToCorner(TransformationGuide draggedGuide, PointF to, TransformationGuide linkedGuide) {
        // Example: the same square, dragging top-middle from (50,0) to (60,-30): direction (0,-1),
        // projection 30, so the guide goes to (50,-30) and the top corners to (0,-30) and
        // (100,-30); the sideways 10 is dropped.
        float cx = (guides[0].getStartDrawPosition().x + guides[1].getStartDrawPosition().x + guides[2].getStartDrawPosition().x + guides[3].getStartDrawPosition().x) / 4f;
        float cy = (guides[0].getStartDrawPosition().y + guides[1].getStartDrawPosition().y + guides[2].getStartDrawPosition().y + guides[3].getStartDrawPosition().y) / 4f;
        float dx = to.x - draggedGuide.getStartDrawPosition().x;
        float dy = to.y - draggedGuide.getStartDrawPosition().y;
        float vx = draggedGuide.getStartDrawPosition().x - cx;
        float vy = draggedGuide.getStartDrawPosition().y - cy;
        float length = (float) Math.sqrt((vx * vx) + (vy * vy));
        float dirX = vx / length;
        float dirY = vy / length;
        float projection = (dx * dirX) + (dy * dirY);
        linkedGuide.getPosition().x = linkedGuide.getStartDrawPosition().x + (dirX * projection);
        linkedGuide.getPosition().y = linkedGuide.getStartDrawPosition().y + (dirY * projection);
    }

    public final Callback getCallback() {
        return this.callback;
    }

    /**
     * Applies the last step as onDrawProgress would, then ends the gesture. Returns true only for
     * a whole-shape gesture whose total travel, converted to screen pixels by scale, stayed under
     * dragThreshold: 8 units at scale 2 is 16 px, a tap when the threshold is 20 px. A guide drag
     * always returns false.
     */
    public final boolean drawFinish(PointF from, PointF to) {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        if (this.activeGuide != null) {
            this.activeGuide.move(from, to);
            this.activeGuide = null;
        } else {
            float dx = to.x - from.x;
            float dy = to.y - from.y;
            for (int i = 0; i < 4; i++) {
                float[] coords = this.callback.getCoords();
                coords[i * 2] = coords[i * 2] + dx;
                coords[(i * 2) + 1] = coords[(i * 2) + 1] + dy;
            }
            this.travelDistance += (float) Math.sqrt((dx * dx) + (dy * dy));
            updateGuidesCoords();
            // The whole shape barely moved on screen
            if (this.travelDistance * this.scale < this.dragThreshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the shape outline and its guides in screen space, offset by the visible rect and
     * zoomed by scale; the stored scale feeds later hit-tests and the tap check.
     */
    public final void drawPostDrawStep(Canvas canvas, float scale, RectF visibleRect) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(visibleRect, "visibleRect");
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(3.0f);
        this.strokePaint.setColor(Color.WHITE);
        this.scale = scale;
        this.outlinePath.reset();
        // Each point maps to screen as (coord - visibleRect.left) * scale and (coord -
        // visibleRect.top) * scale.
        this.outlinePath.moveTo((-visibleRect.left) * scale + (this.callback.getCoords()[0] * scale), (-visibleRect.top) * scale + (this.callback.getCoords()[1] * scale));
        this.outlinePath.lineTo((-visibleRect.left) * scale + (this.callback.getCoords()[2] * scale), (-visibleRect.top) * scale + (this.callback.getCoords()[3] * scale));
        // Bottom-right (slots 6,7) comes before bottom-left (slots 4,5) so the path follows the
        // perimeter instead of crossing itself.
        this.outlinePath.lineTo((-visibleRect.left) * scale + (this.callback.getCoords()[6] * scale), (-visibleRect.top) * scale + (this.callback.getCoords()[7] * scale));
        this.outlinePath.lineTo((-visibleRect.left) * scale + (this.callback.getCoords()[4] * scale), (-visibleRect.top) * scale + (this.callback.getCoords()[5] * scale));
        this.outlinePath.close();
        canvas.drawPath(this.outlinePath, this.strokePaint);
        // A thin black line over the wider white one keeps the outline visible on both light and
        // dark content.
        this.strokePaint.setStrokeWidth(1.0f);
        this.strokePaint.setColor(Color.BLACK);
        canvas.drawPath(this.outlinePath, this.strokePaint);
        float dx = (-visibleRect.left) * scale;
        float dy = (-visibleRect.top) * scale;
        int i = 0;
        int length = this.guides.length;
        while (i < length) {
            TransformationGuide guide = this.guides[i];
            // Corners always draw; midpoints only in RESIZE, and the loop returns at the first
            // midpoint otherwise. ROTATE selects circle handles, other modes square ones.
            if (i <= 3 || this.mode == Mode.RESIZE) {
                guide.draw(canvas, dx, dy, scale, this.strokePaint, this.guideSize, this.tempRect, this.mode == Mode.ROTATE ? TransformationGuide.Style.CIRCLE : TransformationGuide.Style.SQUARE);
                i++;
            } else {
                return;
            }
        }
    }

    public final Mode getMode() {
        return this.mode;
    }

    /**
     * Mid-gesture step: a grabbed guide handles the move by mode; otherwise the delta from from to
     * to translates the whole shape.
     */
    public final void onDrawProgress(PointF from, PointF to) {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        if (this.activeGuide != null) {
            this.activeGuide.move(from, to);
            return;
        }
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        // Shifts all four corners of the callback array in place, then updateGuidesCoords rebuilds
        // the guides from it so both stay consistent.
        for (int i = 0; i < 4; i++) {
            float[] coords = this.callback.getCoords();
            coords[i * 2] = coords[i * 2] + dx;
            coords[(i * 2) + 1] = coords[(i * 2) + 1] + dy;
        }
        this.travelDistance += (float) Math.sqrt((dx * dx) + (dy * dy));
        updateGuidesCoords();
    }

    /**
     * Hit-tests guides at touch-down and chooses between a guide drag and a whole-shape drag.
     */
    public final void onStartDraw(PointF position, float scale) {
        Intrinsics.checkNotNullParameter(position, "position");
        this.scale = scale;
        int i = 0;
        int length = this.guides.length;
        // Corners are tested before midpoints and the first hit wins, so a corner takes priority
        // when both lie within touchRadius; outside RESIZE the loop stops at index 4.
        while (i < length && (i <= 3 || this.mode == Mode.RESIZE)) {
            TransformationGuide guide = this.guides[i];
            if (guide.isIn(position.x, position.y, this.touchRadius, this.scale)) {
                this.activeGuide = guide;
                // All eight guides are snapshotted because the align and rotate steps measure
                // every move from these start positions, not from the previous step.
                for (TransformationGuide snapshotGuide : this.guides) {
                    snapshotGuide.getStartDrawPosition().set(snapshotGuide.getPosition());
                }
                break;
            }
            i++;
        }
        if (this.activeGuide == null) {
            this.startPoint = new PointF(position.x, position.y);
            this.travelDistance = 0.0f;
        }
    }

    /**
     * Switching to RESIZE rebuilds the midpoints because FREE and ROTATE moves leave them stale
     * while they are hidden.
     */
    public final void setMode(Mode value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.mode = value;
        if (value == Mode.RESIZE) {
            updateMiddleGuides();
        }
    }

    /**
     * Writes guide positions into the array from getCoords in place; slots are x,y pairs for
     * top-left, top-right, bottom-left, bottom-right, so guides 3 and 2 fill slots 4-7 in that
     * order.
     */
    public final void updateCallbackCoords() {
        float[] coords = this.callback.getCoords();
        coords[0] = this.guides[0].getPosition().x;
        coords[1] = this.guides[0].getPosition().y;
        coords[2] = this.guides[1].getPosition().x;
        coords[3] = this.guides[1].getPosition().y;
        coords[4] = this.guides[3].getPosition().x;
        coords[5] = this.guides[3].getPosition().y;
        coords[6] = this.guides[2].getPosition().x;
        coords[7] = this.guides[2].getPosition().y;
    }

    /**
     * Inverse of updateCallbackCoords, followed by a midpoint rebuild so all eight guides match
     * the coords.
     */
    public final void updateGuidesCoords() {
        this.guides[0].getPosition().set(this.callback.getCoords()[0], this.callback.getCoords()[1]);
        this.guides[1].getPosition().set(this.callback.getCoords()[2], this.callback.getCoords()[3]);
        this.guides[3].getPosition().set(this.callback.getCoords()[4], this.callback.getCoords()[5]);
        this.guides[2].getPosition().set(this.callback.getCoords()[6], this.callback.getCoords()[7]);
        updateMiddleGuides();
    }

    /**
     * Each midpoint is the average of its edge's two corners, e.g. corners (0,0) and (100,0) give
     * top-middle (50,0).
     */
    public final void updateMiddleGuides() {
        this.guides[4].getPosition().set((this.guides[0].getPosition().x + this.guides[1].getPosition().x) / 2f, (this.guides[0].getPosition().y + this.guides[1].getPosition().y) / 2f);
        this.guides[5].getPosition().set((this.guides[2].getPosition().x + this.guides[1].getPosition().x) / 2f, (this.guides[2].getPosition().y + this.guides[1].getPosition().y) / 2f);
        this.guides[6].getPosition().set((this.guides[2].getPosition().x + this.guides[3].getPosition().x) / 2f, (this.guides[2].getPosition().y + this.guides[3].getPosition().y) / 2f);
        this.guides[7].getPosition().set((this.guides[0].getPosition().x + this.guides[3].getPosition().x) / 2f, (this.guides[0].getPosition().y + this.guides[3].getPosition().y) / 2f);
    }

    /**
     * getCoords must return at least eight floats, x,y pairs for top-left, top-right, bottom-left
     * and bottom-right; this helper reads and writes that array in place.
     */
    public interface Callback {
        float[] getCoords();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
