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
	
	/**
	 * Returns true only when the whole PNG was written; a failure is printed and returns false.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, File output_file) {
		if (bitmap == null) return false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(output_file);
			// PNG is lossless, so the quality argument of 0 has no effect.
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			out.close();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
			// Closed here too, so a failed write does not keep the file open.
			if (out != null) try { out.close(); } catch (Exception ignored) {}
			return false;
		}
	}
}
