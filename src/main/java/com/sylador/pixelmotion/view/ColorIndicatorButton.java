/*
 * Shows a colour swatch as a rounded rectangle inset inside the view. setColor stores the colour
 * in the paint and invalidates, and onDraw paints the checker pattern first and the colour over
 * it, so translucent colours show the checkerboard through them. getColor reads the colour back
 * from the same paint.
 */
package com.sylador.pixelmotion.view;

import app.util.DisplayUtils;
import app.util.PaintFactory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sylador.pixelmotion.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ColorIndicatorButton extends View {
    /**
     * Holds the displayed colour; it starts as white and is the only place the colour is stored.
     */
    private final Paint paint;
    private final RectF rect;

    public ColorIndicatorButton(Context context, AttributeSet attributeSet) {
        // Mask 4 keeps the given attributeSet and replaces defStyleAttr with 0.
        this(context, attributeSet, 0, 4, null);
    }

    // Bits of mask select which of attributeSet and defStyleAttr fall back to their defaults
    public ColorIndicatorButton(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public ColorIndicatorButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.paint = new Paint();
        this.rect = new RectF();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);
        paint.setColor(Color.WHITE);
        // The chessboard background is skipped in the layout editor preview.
        if (!isInEditMode()) {
            setBackgroundResource(R.drawable.pattern_chessboard_8);
        }
    }

    public final void setColor(int color) {
        paint.setColor(color);
        // Invalidation schedules onDraw, which repaints the rectangle in the new colour.
        invalidate();
    }

    public final int getColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // The inset is 7dp on each side. For example, at density 2 a 100x60 px view gets the rect
        // 14,14,86,46.
        int inset = DisplayUtils.INSTANCE.dpToPx(getContext(), 7);
        int cornerRadius = DisplayUtils.INSTANCE.dpToPx(getContext(), 10);
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Drawn before the colour so that alpha in the colour reveals this pattern beneath it.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, PaintFactory.INSTANCE.createCheckerPaint());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }
}
