/*
 * Shorthand for showing a short toast from a literal string or a string resource id.
 */
package com.sylador.gifeditor.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastBuilder {
	public static void showToast(Context c, String text) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT)
				.show();
	}
	
	public static void showToast(Context c, int appResStringId) {
		Toast.makeText(c, appResStringId, Toast.LENGTH_SHORT).show();
	}
}
