/*
 * Wraps the app's private preferences group and a few fixed editor settings. The boolean flags
 * read with a default of true, and the last edited mini image path is read and committed under its
 * own key. The bitmap format and history length are fixed values. A market link is read from the
 * application's manifest meta-data, and other preference groups are opened by name through the
 * stored context.
 */
package com.sylador.gifeditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

public class Config {
	public static final String SHARED_PREFS_NAME = "settings_pref";

	private static final String KEY_PREFER_EXTERNAL_STORAGE = "PREFER_EXTERNAL_STORAGE";
	private static final String KEY_LAST_EDITED_MINI_IMAGE_PATH = "LAST_EDITED_MINI_IMAGE";
    private static final String KEY_SHOW_ZOOM_BUTTONS = "SHOW_ZOOM_BUTTONS";
    private static final String KEY_HIDE_EXTRA_BUTTONS_WHILE_EDITING = "HIDE_EXTRA_BUTTONS_WHILE_EDITING";

	private SharedPreferences preferences;
	private Context context;
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	private int rasterOperationHistoryLength = 15;

	public Config(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
	}
	
	public Bitmap.Config getBitmapConfig() {
		return bitmapConfig;
	}
	
	public int getRasterOperationHistoryLength() {
		return rasterOperationHistoryLength;
	}

	/**
	 * Returns null when the package lookup fails or the meta-data bundle is absent: a null bundle
	 * throws inside the try, and the exception is caught and printed. A missing key also gives
	 * null from getString.
	 */
	public String getAppMarketPageUrl(Context context) {
		String res = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			res = aBundle.getString("marketLink");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	
	public boolean getPreferExternalStorage() {
		return preferences.getBoolean(KEY_PREFER_EXTERNAL_STORAGE, true);
	}

	/**
	 * True only when the preference allows external storage and the storage state equals
	 * MEDIA_MOUNTED. A read-only mount reports a different state and yields false.
	 */
	public boolean isShouldUseExternalStorageForStoringNew() {
		return getPreferExternalStorage()
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState());
	}

	public boolean isShowZoomButtons() {
		return preferences.getBoolean(KEY_SHOW_ZOOM_BUTTONS, true);
	}

    public boolean isHideExtraButtonsWhileEditing() {
        return preferences.getBoolean(KEY_HIDE_EXTRA_BUTTONS_WHILE_EDITING, true);
    }

    public String getLastEditedMiniImagePath() {
		return preferences.getString(KEY_LAST_EDITED_MINI_IMAGE_PATH, null);
	}
	
	public void setLastEditedMiniImagePath(String value) {
		Editor editor = preferences.edit();
		editor.putString(KEY_LAST_EDITED_MINI_IMAGE_PATH, value);
		// commit writes synchronously and blocks the calling thread until the value is stored.
		editor.commit();
	}
	
	public SharedPreferences getSharedPrefsGroup(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
