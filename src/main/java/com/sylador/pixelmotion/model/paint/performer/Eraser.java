/*
 * Sets up a pencil-based tool to erase. Its paint gets a fully transparent color and the transfer
 * mode supplied by PaintFactory. Stroke width and antialiasing are stored under their own
 * preference keys, apart from other tools, and are edited through an eraser-specific settings
 * view.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.util.PaintFactory;

import app.paint.settings.EraserSettingsView;
import app.paint.settings.SettingsView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Eraser extends Pencil {
    public static final Companion Companion = new Companion(null);

    private static final String strokeWidthPrefKey = "eraser_stroke_width";

    private static final String antialiasPrefKey = "eraser_antialias";

    public Eraser() {
        // Color.TRANSPARENT has alpha 0; the transfer mode set on the next line decides how that
        // zero-alpha color is written onto the bitmap.
        getCurrentPaint().setColor(Color.TRANSPARENT);
        getCurrentPaint().setXfermode(PaintFactory.INSTANCE.getSrcXfermode());
    }

    @Override
    protected SettingsView constructSettingsView(Context context, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new EraserSettingsView(context, this, parent);
    }

    /**
     * Has no body, so the inherited reaction to a foreground-color change is skipped and the
     * transparent color from the constructor stays in place.
     */
    @Override
    public void updateForegroundColor() {
    }

    @Override
    public void loadPrefs(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        // With no saved values, the width falls back to 1 and antialiasing to off.
        setStrokeWidth(prefs.getFloat(strokeWidthPrefKey, 1f));
        setAntialias(prefs.getBoolean(antialiasPrefKey, false));
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "editor");
        editor.putFloat(strokeWidthPrefKey, getStrokeWidth());
        editor.putBoolean(antialiasPrefKey, isAntialias());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
