package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google Sign-In (play-services-auth), a Google service that is not rebuilt here. It
 * keeps one plain stand-in account on the device: signed in through
 * {@link GoogleSignInClient#silentSignIn()}, signed out through {@link GoogleSignInClient#signOut()}
 * or {@link GoogleSignInClient#revokeAccess()}. The state lives in the app's shared preferences
 * "google_sign_in_stand_in", so it survives a restart as a real sign-in does.
 */
public final class GoogleSignIn {
    static final String PREFS = "google_sign_in_stand_in";
    static final String KEY_SIGNED_IN = "signed_in";
    static final String KEY_EMAIL = "email";
    /** The stand-in account's address. */
    public static final String STAND_IN_EMAIL = "pixelmotion.user@example.com";

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_SIGNED_IN, false)) {
            return null;
        }
        return new GoogleSignInAccount(prefs.getString(KEY_EMAIL, STAND_IN_EMAIL));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }
}
