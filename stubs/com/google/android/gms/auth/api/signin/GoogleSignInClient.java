package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for the sign-in client (see {@link GoogleSignIn}). The real one returns Tasks and asks
 * the user through Google's screens; this one acts at once on the stand-in account.
 */
public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        // Options are dropped: getEmail gives the address even without requestEmail, where Google
        // Sign-In gives null.
        this.context = context;
    }

    /** Signs the stand-in account in and returns it. */
    public GoogleSignInAccount silentSignIn() {
        GoogleSignIn.prefs(context).edit()
                .putBoolean(GoogleSignIn.KEY_SIGNED_IN, true)
                .putString(GoogleSignIn.KEY_EMAIL, GoogleSignIn.STAND_IN_EMAIL)
                .commit();
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    public void signOut() {
        GoogleSignIn.prefs(context).edit().putBoolean(GoogleSignIn.KEY_SIGNED_IN, false).commit();
    }

    /** Signs out and withdraws the app's access to the account. */
    public void revokeAccess() {
        signOut();
    }
}
