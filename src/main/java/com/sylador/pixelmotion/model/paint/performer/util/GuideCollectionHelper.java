/*
 * Keeps a set of draggable handles for a transformation, draws them, and routes a touch drag to
 * the handle it hits. onStartDraw picks the first handle within a tolerance, measured at the scale
 * from the latest drawPostDrawStep. onDrawProgress and drawFinish move that handle, whose move
 * reports to the Callback, and drawFinish then releases it.
 */
package com.sylador.pixelmotion.model.paint.performer.util;

import app.util.DisplayUtils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sylador.pixelmotion.PMApp;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GuideCollectionHelper {
     private TransformationGuide activeGuide;
     private final Callback callback;
     private List<TransformationGuide> guides = new ArrayList<>();
     private final Paint paint = new Paint();
     private final RectF scratchRect = new RectF();
     /**
      * These sizes are converted from dp once in the constructor so handles keep the same physical
      * size on any screen density.
      */
     private float touchTolerance;
     private float guideSize;
     /**
      * Zoom from the last drawPostDrawStep, used by the hit tests; it stays 1 until the first
      * draw.
      */
     private float scale = 1.0f;
     private float margin;

    public interface Callback {
        void onGuideMoved(TransformationGuide guide, float fromX, float fromY);
    }

    public GuideCollectionHelper(Callback callback) {
        this.callback = callback;
        this.guideSize = DisplayUtils.INSTANCE.dpToPx(PMApp.Companion.requireApp(), 10);
        this.touchTolerance = DisplayUtils.INSTANCE.dpToPx(PMApp.Companion.requireApp(), 15);
        this.margin = DisplayUtils.INSTANCE.dpToPx(PMApp.Companion.requireApp(), 10);
    }

    public final TransformationGuide addGuide(float x, float y) {
        // Each handle overrides move so that every drag step also passes the drag's from point to
        // the callback.
        TransformationGuide guide = new TransformationGuide() {
            @Override
            public void move(PointF from, PointF to) {
                super.move(from, to);
                GuideCollectionHelper.this.callback.onGuideMoved(this, from.x, from.y);
            }
        };
        guide.getPosition().set(x, y);
        // plus builds a new list instead of changing the old one; removeGuide does the same with
        // minus.
        this.guides = CollectionsKt.plus(this.guides, guide);
        return guide;
    }

    public final void clearGuides() {
        this.guides = new ArrayList<>();
    }


    public final boolean drawFinish(PointF from, PointF to) {
        TransformationGuide transformationGuide = this.activeGuide;
        if (transformationGuide == null) {
            return false;
        }
        transformationGuide.move(from, to);
        // Releasing the handle means the next drag begins with a fresh hit test.
        this.activeGuide = null;
        return true;
    }

    public final void drawPostDrawStep(Canvas canvas, float scale, RectF visibleRect) {
        this.scale = scale;
        float originX = -visibleRect.left;
        float originY = -visibleRect.top;
        for (TransformationGuide transformationGuide : this.guides) {
            // The offsets are the visible area's top-left corner, negated and multiplied by the
            // zoom. A single handle is drawn as a circle; two or more are drawn as squares.
            transformationGuide.draw(canvas, originX * scale, originY * scale, scale, this.paint, this.guideSize, this.scratchRect, this.guides.size() > 1 ? TransformationGuide.Style.SQUARE : TransformationGuide.Style.CIRCLE);
        }
    }

    public final boolean hasGuides() {
        return !this.guides.isEmpty();
    }

    public final boolean onDrawProgress(PointF from, PointF to) {
        TransformationGuide transformationGuide = this.activeGuide;
        if (transformationGuide == null) {
            return false;
        }
        transformationGuide.move(from, to);
        return true;
    }

    public final boolean onStartDraw(PointF position) {
        for (TransformationGuide guide : this.guides) {
            // When several handles are within reach, the first in insertion order wins.
            if (guide.isIn(position.x, position.y, this.touchTolerance, this.scale)) {
                this.activeGuide = guide;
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
