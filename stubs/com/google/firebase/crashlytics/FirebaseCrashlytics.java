package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs a
 * FirebaseApp and Google's servers. It logs what it is given under the tag "Crashlytics" and keeps
 * the last recorded throwable, so a caller's report can be seen.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile Throwable lastRecorded;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // A null throwable is stored and logged here; Crashlytics ignores a null with a warning.
        lastRecorded = throwable;
        Log.e(TAG, "recordException", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    /** The last throwable given to {@link #recordException}, or null. */
    public Throwable getLastRecorded() {
        return lastRecorded;
    }
}
