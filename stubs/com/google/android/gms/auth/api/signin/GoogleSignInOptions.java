package com.google.android.gms.auth.api.signin;

/** Stand-in for the sign-in options (see {@link GoogleSignIn}); it only records the requests. */
public class GoogleSignInOptions {
    /**
     * The real default requests ID and profile; here only an unset email flag.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean emailRequested;

    private GoogleSignInOptions(boolean emailRequested) {
        this.emailRequested = emailRequested;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private boolean email;

        public Builder(GoogleSignInOptions base) {
            this.email = base.emailRequested;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}
