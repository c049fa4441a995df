/*
 * Hosts the app's settings screen, placing a SettingsFragment directly into the window's root
 * content view instead of inflating a layout of its own.
 */
package com.sylador.pixelmotion.activity.preferences;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsFragment;

public final class PreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Places the settings fragment into the content container
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
