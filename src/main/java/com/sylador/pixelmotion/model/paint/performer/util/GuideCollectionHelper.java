package com.sylador.pixelmotion.model.paint.performer.util;

import app.util.DisplayUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sylador.pixelmotion.PMApp;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Holds the draggable guides. At most one guide is active, from the touch that grabs it until
 * drawFinish.
 */
public final class GuideCollectionHelper {
     private TransformationGuide activeGuide;
     private final Callback callback;
     /**
      * Replaced, never mutated: plus and minus build new lists, so an iteration over the previous
      * list is unaffected.
      */
     private List<TransformationGuide> guides = new ArrayList<>();
     private final Paint paint = new Paint();
     private final RectF scratchRect = new RectF();
     private float touchTolerance;
     private float guideSize;
     private float scale = 1.0f;
     private float margin;

    public interface Callback {
        void onGuideMoved(TransformationGuide guide, float f, float f2);
    }

    public GuideCollectionHelper(Callback callback) {
        this.callback = callback;
        DisplayUtils displayUtils = DisplayUtils.INSTANCE;
        PMApp.Companion companion = PMApp.Companion;
        Context applicationContext = companion.requireApp();
        // Sizes are given in dp and converted to pixels once, at construction.
        this.guideSize = displayUtils.dpToPx(applicationContext, 10);
        Context applicationContext2 = companion.requireApp();
        this.touchTolerance = displayUtils.dpToPx(applicationContext2, 15);
        Context applicationContext3 = companion.requireApp();
        this.margin = displayUtils.dpToPx(applicationContext3, 10);
    }

    public final TransformationGuide addGuide(float f, float f2) {
        // Every move is forwarded to the callback with the first point's coordinates, after the
        // base move has been applied.
        TransformationGuide guide = new TransformationGuide() {
            @Override
            public void move(PointF pointF, PointF pointF2) {
                super.move(pointF, pointF2);
                GuideCollectionHelper.this.callback.onGuideMoved(this, pointF.x, pointF.y);
            }
        };
        guide.getPosition().set(f, f2);
        this.guides = CollectionsKt.plus(this.guides, guide);
        return guide;
    }

    public final void clearGuides() {
        this.guides = new ArrayList<>();
    }


    /**
     * Applies the final move and releases the guide. Returns false when no guide was grabbed, so
     * the caller can handle the gesture itself.
     */
    public final boolean drawFinish(PointF pointF, PointF pointF2) {
        TransformationGuide transformationGuide = this.activeGuide;
        if (transformationGuide == null) {
            return false;
        }
        transformationGuide.move(pointF, pointF2);
        this.activeGuide = null;
        return true;
    }

    public final void drawPostDrawStep(Canvas canvas, float f, RectF rectF) {
        // Saves the zoom for onStartDraw's hit test. Until the first draw it stays 1.
        this.scale = f;
        // The visible rect's origin is negated and multiplied by zoom to give screen offsets.
        float f2 = -rectF.left;
        float f3 = -rectF.top;
        for (TransformationGuide transformationGuide : this.guides) {
            // A single guide is drawn as a circle and several as squares.
            transformationGuide.draw(canvas, f2 * f, f3 * f, f, this.paint, this.guideSize, this.scratchRect, this.guides.size() > 1 ? TransformationGuide.Style.SQUARE : TransformationGuide.Style.CIRCLE);
        }
    }

    public final boolean hasGuides() {
        return !this.guides.isEmpty();
    }

    public final boolean onDrawProgress(PointF pointF, PointF pointF2) {
        TransformationGuide transformationGuide = this.activeGuide;
        if (transformationGuide == null) {
            return false;
        }
        transformationGuide.move(pointF, pointF2);
        return true;
    }

    /**
     * The first guide in insertion order within touch tolerance becomes active.
     */
    public final boolean onStartDraw(PointF pointF) {
        for (Object next : this.guides) {
            if (((TransformationGuide) next).isIn(pointF.x, pointF.y, this.touchTolerance, this.scale)) {
                this.activeGuide = (TransformationGuide) next;
                break;
            }
        }
        if (this.activeGuide != null) {
            return true;
        }
        return false;
    }

    public final void removeGuide(TransformationGuide transformationGuide) {
        this.guides = CollectionsKt.minus(this.guides, transformationGuide);
    }
}
