/*
 * Keeps decoded frame bitmaps in an LRU cache keyed by FrameInfo. The cache is sized in bytes to
 * 30% of the app's memory class and measured per entry by sizeOf. On a miss, create decodes the
 * frame's file from its project directory, as a mutable ARGB_8888 bitmap when loadMutableBitmaps
 * is set. When auto-save is on, an evicted bitmap is written back to that file as PNG. Both flags
 * are read only when an entry is created or evicted, so they should be set before the cache is
 * used. Static helpers give the byte budget and a square side length that fits it.
 */
package com.sylador.gifeditor.dataaccess;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.sylador.gifeditor.dataaccess.model.FrameInfo;
import com.sylador.gifeditor.utils.AndroidBugsHelper;

import java.io.File;
import java.io.FileOutputStream;

public class FrameCache extends LruCache<FrameInfo, Bitmap> {
	private static final int FIRST_HONEYCOMB_API_INT = 11;
	/**
	 * Fraction of the memory class, in megabytes, shared by allocateNew and getMaxCacheSize so the
	 * two always agree.
	 */
	private static final double MEMORY_FOR_CACHE_PERMITTED_PERCENTS = 0.3;
    private boolean loadMutableBitmaps = false;
    private boolean autoSaveMutableBitmaps = false;
	
	/**
	 * Private, so instances come only from allocateNew; memorySize is in bytes because sizeOf
	 * reports bytes.
	 */
	private FrameCache(int memorySize) {
		super(memorySize);
	}

	public static FrameCache allocateNew(Context appContext) {
		int memoryClass = ((ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Computed in double like getMaxCacheSize, on which the recommended side size rests, so a
		// frame of that size fits. For example, 64 MB gives 20132659 bytes.
        return new FrameCache((int)(memoryClass * MEMORY_FOR_CACHE_PERMITTED_PERCENTS * 1024.0 * 1024.0));
	}
	
	@Override
	@SuppressLint("NewApi")
	protected Bitmap create(FrameInfo key) {
		Bitmap bitmap;

        // Frame files live directly in the project directory. When decoding returns null, LruCache
        // stores nothing and get returns null.
        final String fileName = key.project.getFullFileName() + File.separator + key.fileName;
        if (loadMutableBitmaps) {
		    if (Build.VERSION.SDK_INT < FIRST_HONEYCOMB_API_INT) {
			    bitmap = BitmapFactory.decodeFile(fileName);
			    // Before API 11 there is no inMutable option, so the decoded immutable bitmap is
			    // copied into a mutable ARGB_8888 one. A missing or undecodable file stays null.
			    if (bitmap != null) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		    } else {
			    BitmapFactory.Options opt = new BitmapFactory.Options();
			    opt.inMutable = loadMutableBitmaps;
			    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    bitmap = BitmapFactory.decodeFile(fileName, opt);
		    }
        } else {
            bitmap = BitmapFactory.decodeFile(fileName);
        }

		return bitmap;
	}

    @Override
    protected void entryRemoved(boolean evicted, FrameInfo key, Bitmap oldValue, Bitmap newValue) {
        // Only true evictions write; remove() and replacement by put() pass evicted=false and save
        // nothing. The save happens whether or not the bitmap was ever modified.
        if (isAutoSaveMutableBitmaps() && evicted) {
            String fileName = key.project.getFullFileName() + File.separator + key.fileName;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileName);
                oldValue.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Closed here too, so a failed write does not keep the file open.
                if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            }
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    @Override
	@SuppressLint("NewApi")
	protected int sizeOf(FrameInfo key, Bitmap value) {
		// getByteCount exists from API 12, hence the strict check against 11. Older versions count
		// 4 bytes per pixel, so a 100x50 frame counts as 20000.
		return Build.VERSION.SDK_INT > FIRST_HONEYCOMB_API_INT ? value.getByteCount() : value.getHeight() * value.getWidth() * 4;
	}
	public static int getMaxCacheSize(Context appContext) {
		int memoryClass = ((ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		return (int)(memoryClass * MEMORY_FOR_CACHE_PERMITTED_PERCENTS * 1024.0 * 1024.0);
	}

    public static int getMaxAccessedMemory(Context appContext) {
        int memoryClass = ((ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Whole memory class in bytes, e.g. 64 MB gives 67108864.
        return memoryClass * 1024 * 1024;
    }

    public static int calcRecommendedRGBA8888BitmapSideSize(Context context) {
		int maxSizeinBytes = Math.min(
				AndroidBugsHelper.getMaxBitmapWidth() * AndroidBugsHelper.getMaxBitmapHeight() * 4,
				FrameCache.getMaxCacheSize(context)
		);
		// Takes the tighter of the bitmap limit and the cache budget, then the side of a square
		// ARGB_8888 bitmap that fits. With a 64 MB class and 4096x4096 limits, min(67108864,
		// 20132659) / 4 = 5033164, and the side is 2243.
		int maxSideSizeInPixels = (int)Math.sqrt(maxSizeinBytes / 4);
		return maxSideSizeInPixels;
	}

    public boolean isLoadMutableBitmaps() {
        return loadMutableBitmaps;
    }

    /**
     * Affects only bitmaps created after the call; cached entries keep their mutability.
     */
    public void setLoadMutableBitmaps(boolean loadMutableBitmaps) {
        this.loadMutableBitmaps = loadMutableBitmaps;
    }

    public boolean isAutoSaveMutableBitmaps() {
        return autoSaveMutableBitmaps;
    }

    public void setAutoSaveMutableBitmaps(boolean autoSaveMutableBitmaps) {
        this.autoSaveMutableBitmaps = autoSaveMutableBitmaps;
    }
}
