package com.sylador.gifeditor.utils;

import android.graphics.Bitmap;

public final class PixelUtils {
	//return the size of a single pixel of this bitmap in bytes
	public static int getPixelSize(Bitmap.Config bitmapConfig) {
		switch (bitmapConfig)
		{
		case ALPHA_8:
			return 1;
		case ARGB_4444:
			return 2;
		case ARGB_8888:
			return 4;
		case RGB_565:
			return 2;
		}
		// Configs not listed above are counted as 4 bytes per pixel.
		return 4;
	}
}
