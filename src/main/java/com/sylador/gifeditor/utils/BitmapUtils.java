package com.sylador.gifeditor.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("NewApi")
public final class BitmapUtils {
	public static long getBitmapByteSize(Bitmap bitmap) {
		if (bitmap == null) return 0;
		// getByteCount needs API 12. Older versions use width times height times bytes per pixel,
		// for example 32*32*4 = 4096.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			return bitmap.getByteCount();
		else
			return bitmap.getWidth() * bitmap.getHeight() * PixelUtils.getPixelSize(bitmap.getConfig());
	}
	
	public static void saveBitmapToFile(Bitmap bitmap, File output_file) {
		if (bitmap == null) return;
		try {
			FileOutputStream out = new FileOutputStream(output_file);
			// PNG is lossless, so the quality argument of 0 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			out.close();
		} catch (Exception e) {
			// Failures are only printed and never reach the caller.
			e.printStackTrace();
		}
	}
}
