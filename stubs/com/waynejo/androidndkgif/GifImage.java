package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

/**
 * Stand-in for com.waynejo.androidndkgif.GifImage (github.com/waynejo/android-ndk-gif, a native
 * library from JitPack, not served): one decoded frame and how long it shows, in ms.
 */
public class GifImage {
    public final Bitmap bitmap;
    public final int delayMs;

    public GifImage(Bitmap bitmap, int delayMs) {
        this.bitmap = bitmap;
        this.delayMs = delayMs;
    }
}
