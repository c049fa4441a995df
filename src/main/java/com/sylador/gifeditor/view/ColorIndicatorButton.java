/*
 * Draws a rounded rectangle filled with one colour inside a tool-button background, so other views
 * can show and read back a colour; setColor changes the paint and requests a redraw.
 */
package com.sylador.gifeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sylador.gifeditor.utils.ScreenUtils;
import com.sylador.pixelmotion.R;

public class ColorIndicatorButton extends View {

    /**
     * Holds the displayed colour; getColor reads it straight from here, so there is no separate
     * colour field.
     */
    private Paint paint = new Paint();
    private RectF roundRect = new RectF();

    public ColorIndicatorButton(Context context) {
        super(context);
        init();
    }

    public ColorIndicatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorIndicatorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // Skips the background drawable in the layout editor preview.
        if (!isInEditMode()) {
            setBackgroundResource(R.drawable.drawable_toolbutton);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int padding = ScreenUtils.DIP2Pixel(getContext(), 7);
        int rounding = ScreenUtils.DIP2Pixel(getContext(), 10);
        // Insets the shape 7dp on each side; for example, at 2 px per dp a 100px-wide view gets a
        // rectangle from 14 to 86.
        roundRect.set(padding, padding, getWidth() - padding, getHeight() - padding);
        canvas.drawRoundRect(roundRect, rounding, rounding, paint);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

}
