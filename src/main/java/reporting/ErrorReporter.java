/*
 * Forwards reported throwables to the Crashlytics singleton through one app-wide object, so
 * callers never touch Crashlytics directly.
 */
package reporting;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's one error-reporting entry. Callers use both {@code ErrorReporter.getInstance()} and
 * {@code ErrorReporter.instance}, with {@code recordException} or {@code report}; all of them hand
 * the throwable to Crashlytics.
 */
public final class ErrorReporter {
    public static final ErrorReporter instance = new ErrorReporter();

    /**
     * Being private, the constructor leaves the eagerly built instance as the only object, so
     * getInstance() and the field always return the same reporter.
     */
    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public void report(Throwable throwable) {
        recordException(throwable);
    }
}
