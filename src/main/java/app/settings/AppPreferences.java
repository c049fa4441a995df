/*
 * Wraps one SharedPreferences file, opened once in the constructor, in typed getters and setters
 * for app flags and counters. Every setter writes through apply(), so the change is visible to
 * readers at once and reaches disk later. isUnlocked combines three sources: a purchase flag, a
 * promo flag and a time-limited video-ad unlock stored as an expiry timestamp. getPreferences
 * opens any other named file from the same context.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {
    public static final Companion Companion = new Companion(null);
    private final Context context;
    /**
     * Fixed at 15 in the constructor and only exposed through getLimit; nothing in this class
     * compares it with the project counter.
     */
    private final int limit;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.limit = 15;
        // Mode 0 is Context.MODE_PRIVATE; every getter and setter here except getPreferences uses
        // this one instance.
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings_pref", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "this.context.getSharedPr\u2026ces(SHARED_PREFS_NAME, 0)");
        this.prefs = sharedPreferences;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final int getProjectsCreatedCounter() {
        return this.prefs.getInt("KEY_PROJECTS_CREATED_COUNTER", 0);
    }

    public final boolean isReviewWasAsked() {
        return this.prefs.getBoolean("KEY_REVIEW_WAS_ASKED", false);
    }

    public final SharedPreferences getPreferences(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(name, 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(name, 0)");
        return sharedPreferences;
    }

    public final boolean isShowMemoryInfo() {
        return this.prefs.getBoolean("SHOW_MEMORY_INFO", false);
    }

    public final boolean isShowOneFingerZoomMoveButtons() {
        return this.prefs.getBoolean("SHOW_ONE_FINGER_ZOOM_MOVE_BUTTONS", false);
    }

    public final boolean isGoogleDriveSyncEnabled() {
        return this.prefs.getBoolean("KEY_GOOGLE_DRIVE_SYNC_ENABLED", false);
    }

    public final boolean isHideExtraButtonsWhileEditing() {
        // Defaults to true, so until a value is stored the extra buttons count as hidden.
        return this.prefs.getBoolean("HIDE_EXTRA_BUTTONS_WHILE_EDITING", true);
    }

    public final boolean isNeedToShowEditorFloatingHints() {
        return this.prefs.getBoolean("KEY_NEED_TO_SHOW_EDITOR_FLOATING_HINTS", true);
    }

    public final boolean isUnlocked() {
        // Evaluated left to right with short-circuiting: a stored purchase flag returns true
        // without reading the promo flag or building the expiry Calendar.
        return this.prefs.getBoolean("KEY_IS_PLUS_VERSION_AVAILABLE", false) || isPromoCodeUsed() || isUnlockedByVideoAd();
    }

    public final boolean isPromoCodeUsed() {
        return this.prefs.getBoolean("KEY_PROMO_CODE_USED", false);
    }

    public final boolean isUnlockedByVideoAd() {
        // Without the key, the 0L default would be the epoch and would already count as expired;
        // this check returns false without building a Calendar.
        if (!this.prefs.contains("KEY_UNLOCKED_BY_VIDEO_AD")) {
            return false;
        }
        // The stored value is the expiry time of the unlock.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.prefs.getLong("KEY_UNLOCKED_BY_VIDEO_AD", 0L));
        // Strict comparison, so the unlock reads false from the exact expiry millisecond on;
        // stored at 10:00 and checked at 09:59 the next day, it is still true.
        return calendar.after(Calendar.getInstance());
    }

    public final void setGoogleDriveSyncEnabled(boolean enabled) {
        this.prefs.edit().putBoolean("KEY_GOOGLE_DRIVE_SYNC_ENABLED", enabled).apply();
    }

    public final void setNeedToShowEditorFloatingHints(boolean need) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean("KEY_NEED_TO_SHOW_EDITOR_FLOATING_HINTS", need);
        edit.apply();
    }

    public final void setPlusVersionAvailable(boolean available) {
        this.prefs.edit().putBoolean("KEY_IS_PLUS_VERSION_AVAILABLE", available).apply();
    }

    public final void setProjectsCreatedCounter(int count) {
        this.prefs.edit().putInt("KEY_PROJECTS_CREATED_COUNTER", count).apply();
    }

    public final void setPromoCodeUsed(boolean isUsed) {
        this.prefs.edit().putBoolean("KEY_PROMO_CODE_USED", isUsed).apply();
    }

    public final void setReviewWasAsked(boolean asked) {
        this.prefs.edit().putBoolean("KEY_REVIEW_WAS_ASKED", asked).apply();
    }

    public final void setUnlockedByVideoAd(boolean unlocked) {
        if (unlocked) {
            // Unlock lasts 24 hours from now.
            Calendar calendar = Calendar.getInstance();
            // Field 10 is Calendar.HOUR; adding 24 moves the date forward one day, and a repeat
            // call restarts the window from now rather than extending the old expiry.
            calendar.add(10, 24);
            this.prefs.edit().putLong("KEY_UNLOCKED_BY_VIDEO_AD", calendar.getTimeInMillis()).apply();
            return;
        }
        // After removal isUnlockedByVideoAd returns false, though a purchase or promo flag can
        // still keep isUnlocked true.
        this.prefs.edit().remove("KEY_UNLOCKED_BY_VIDEO_AD").apply();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
