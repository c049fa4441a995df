/*
 * Draws a checkerboard behind transparent content by filling the drawable's bounds with a paint
 * whose shader tiles a tiny bitmap. generatePatternBitmap builds a 2x2 two-color grid, and
 * generatePatternPaint scales it so each pixel becomes one square cell repeated in both
 * directions. draw then fills getBounds() with that paint. The static helpers work without an
 * instance.
 */
package com.sylador.gifeditor.view.colordialog;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * <p/>
 * A drawable that renders a pattern useful for displaying transparent
 * background.
 */
public class AlphaPatternDrawable extends Drawable {

    public static final int DEFAULT_PATTERN_CELL_SIZE = 10;

    public static final int DEFAULT_PATTERN_COLOR1 = 0xFFFFFFFF;
    public static final int DEFAULT_PATTERN_COLOR2 = 0xFFCBCBCB;

    private int mRectangleSize = DEFAULT_PATTERN_CELL_SIZE;

    private Paint mPaint = new Paint();

    private int color1 = DEFAULT_PATTERN_COLOR1;
    private int color2 = DEFAULT_PATTERN_COLOR2;

    public AlphaPatternDrawable(int rectangleSize) {
        mRectangleSize = rectangleSize;
        mPaint = generatePatternPaint(mRectangleSize, color1, color2);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filters are rejected with an exception rather than ignored, so callers
        // must not apply them to this drawable.
        throw new UnsupportedOperationException("Alpha is not supported by this drawwable.");
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException("ColorFilter is not supported by this drawwable.");
    }

    public static Paint generatePatternPaint(int rectangleSize, int color1, int color2) {
        Bitmap bitmap = generatePatternBitmap(color1, color2);

        BitmapShader bs = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        // Scaling the 2-pixel tile by rectangleSize makes each cell rectangleSize pixels wide;
        // with the default 10 the repeating unit is 20x20 pixels.
        m.setScale(rectangleSize, rectangleSize);
        bs.setLocalMatrix(m);

        Paint paint = new Paint();
        paint.setShader(bs);

        return paint;
    }

    public static Bitmap generatePatternBitmap(int color1, int color2) {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // color1 sits on the diagonal (0,0),(1,1) and color2 on the other two pixels, so tiling
        // gives alternating cells.
        bitmap.setPixel(0, 0, color1);
        bitmap.setPixel(1, 1, color1);
        bitmap.setPixel(1, 0, color2);
        bitmap.setPixel(0, 1, color2);

        return bitmap;
    }

}
