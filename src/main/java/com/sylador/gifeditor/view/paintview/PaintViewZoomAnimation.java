/*
 * Animates a PaintView's zoom by calling setScale each frame with a value interpolated between the
 * start and end scales, applying no transformation of its own.
 */
package com.sylador.gifeditor.view.paintview;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PaintViewZoomAnimation extends Animation {
    private PaintView view;
    private float finish;
    private float start;

    public PaintViewZoomAnimation(PaintView view, float fromScale, float toScale) {
        this.view = view;
        this.start = fromScale;
        this.finish = toScale;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 4 to 5 at interpolated time 0.5 gives 4.5.
        view.setScale(start + (finish - start) * interpolatedTime);
        view.invalidate();
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
