/*
 * A Pencil whose paint uses the background color instead of the shared foreground color, or, in
 * erase-alpha mode, a CLEAR transfer mode that turns pixels transparent. It keeps its own
 * preference keys, so the eraser's width and antialias settings are separate from the pencil's.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class Eraser extends Pencil {

    private static final String KEY_ERASER_ERASE_ALPHA = "eraser_erase_alpha";
    private static final String KEY_ERASER_STROKE_WIDTH = "eraser_stroke_width";
    private static final String KEY_ERASER_ANTIALIAS = "eraser_antialias";

    /**
     * Paint color while erase-alpha is off.
     */
    private int backgroundColor = Color.WHITE;
    private boolean eraseAlpha = false;

    public Eraser() {
        currentPaint.setColor(backgroundColor);
    }

    /**
     * Left empty so changing the global foreground color does not recolor the eraser.
     */
    @Override
    public void updateForegroundColor() {
    }

    @Override
    public void loadPrefs(SharedPreferences preferences) {
        setEraseAlpha(preferences.getBoolean(KEY_ERASER_ERASE_ALPHA, false));
        setStrokeWidth(preferences.getFloat(KEY_ERASER_STROKE_WIDTH, 1));
        // Width defaults to 1 and antialias to false when no value has been saved.
        setAntialias(preferences.getBoolean(KEY_ERASER_ANTIALIAS, false));
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        editor.putBoolean(KEY_ERASER_ERASE_ALPHA, eraseAlpha);
        editor.putFloat(KEY_ERASER_STROKE_WIDTH, getStrokeWidth());
        editor.putBoolean(KEY_ERASER_ANTIALIAS, isAntialias());
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * While erase-alpha is on, the color is only stored and is applied when erase-alpha is turned
     * off.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (!eraseAlpha) {
            currentPaint.setColor(backgroundColor);
        }
    }

    public boolean isEraseAlpha() {
        return eraseAlpha;
    }

    /**
     * With CLEAR, the pixels under the stroke become fully transparent whatever the paint color.
     * Turning the mode off restores the background color and removes the transfer mode.
     */
    public void setEraseAlpha(boolean eraserAlpha) {
        this.eraseAlpha = eraserAlpha;
        if (eraserAlpha) {
            currentPaint.setColor(Color.WHITE);
            currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            currentPaint.setColor(backgroundColor);
            currentPaint.setXfermode(null);
        }
    }
}
