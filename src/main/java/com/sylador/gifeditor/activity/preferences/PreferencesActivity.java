/*
 * Settings screen loaded from an XML preference resource and stored in the app's own named
 * shared-preferences file. Taps on two preference keys start outgoing intents, one to the app's
 * market page and one to an email composer, and then default handling still runs.
 */
package com.sylador.gifeditor.activity.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.sylador.gifeditor.Config;
import com.sylador.gifeditor.PMApp;
import com.sylador.pixelmotion.R;

public class PreferencesActivity extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so values are read from and written to the
		// named file, not the default one.
		getPreferenceManager().setSharedPreferencesName(Config.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings_pref);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference.getKey().equals("tv_web_site")) {
			try{
				// The URL comes from Config and opens in whichever app handles ACTION_VIEW for it.
				String marketLink = PMApp.getInstance().getConfig().getAppMarketPageUrl(this);
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
		        startActivity(browserIntent);
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, "Sorry! Can not handle link", Toast.LENGTH_SHORT).show();
			}
		}else if (preference.getKey().equals("devMailKey")) {
			Intent i = new Intent(Intent.ACTION_SEND);
			// This MIME type narrows the chooser to email clients.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@app.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
			i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.mail_text));
			startActivity(Intent.createChooser(i, "Select email application."));
		}
		// Reached for every key, so the default behaviour also runs after the custom actions.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar Up arrow just closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
