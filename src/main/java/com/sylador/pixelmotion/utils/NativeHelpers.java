/*
 * Declares static native bitmap routines, floodFill and extractMaskInfo, implemented in the
 * native-helpers library, which the static initializer loads before any of them can run.
 */
package com.sylador.pixelmotion.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class NativeHelpers {
    public static native void floodFill(Bitmap dst, Bitmap prevDst, Bitmap srcSelection, int srcSelCX, int srcSelCY, int newColor, float colorTolerance, int applyMask);
    public static native boolean extractMaskInfo(Bitmap bitmap, Rect region);

    static {
        System.loadLibrary("native-helpers");
    }
}
