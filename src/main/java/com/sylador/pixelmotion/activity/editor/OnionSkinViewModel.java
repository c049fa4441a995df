/*
 * Holds onion-skin settings read from the app config's "onion" preferences when the ViewModel is
 * built. The defaults are 1 for LEVEL_NEXT and LEVEL_PREV, true for DRAW_ON_TOP and CYCLE, and 0.5
 * and 0.25 for the transparencies. Setters change only the in-memory fields. Nothing is written
 * until saveSettings, which stores all six values in one editor commit via apply. enabled and
 * settingsChanged are LiveData exposed to observers, and neither is part of the stored values.
 */
package com.sylador.pixelmotion.activity.editor;

import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import com.sylador.pixelmotion.PMApp;

import kotlin.Unit;

import app.di.BaseViewModel;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OnionSkinViewModel extends BaseViewModel {
    public static final Companion Companion = new Companion(null);

    private float maxTransparency;

    private float minTransparency;
    private boolean cycle;
    private SharedPreferences onionPrefs;

    /**
     * Starts false on each construction, whatever was shown before, since it is not read from or
     * written to the preferences.
     */
    private MutableLiveData<Boolean> enabled = new MutableLiveData<>();
    private int levelNext = 1;
    private int levelPrev = 1;

    private boolean drawOnTop;

    private MutableLiveData<Unit> settingsChanged = new MutableLiveData<>();

    public OnionSkinViewModel() {
        // These assignments are always overwritten by the preference reads below. The fallback
        // arguments there decide the values when a key is missing.
        this.maxTransparency = 0.5f;
        this.minTransparency = 0.25f;
        this.cycle = true;
        // requireApp throws unless Application.onCreate has already run, and getConfig needs
        // config set, so this ViewModel can only be built after app startup.
        this.onionPrefs = PMApp.Companion.requireApp().getConfig().getPreferences("onion");
        // LiveData.setValue must run on the main thread, so the constructor must be called there
        // too.
        this.enabled.setValue(false);
        this.levelNext = this.onionPrefs.getInt("LEVEL_NEXT", 1);
        this.levelPrev = this.onionPrefs.getInt("LEVEL_PREV", 1);
        this.drawOnTop = this.onionPrefs.getBoolean("DRAW_ON_TOP", true);
        this.maxTransparency = this.onionPrefs.getFloat("MAX_TRANSPARENCY", 0.5f);
        this.minTransparency = this.onionPrefs.getFloat("MIN_TRANSPARENCY", 0.25f);
        this.cycle = this.onionPrefs.getBoolean("CYCLE", true);
    }

    public final void setLevelPrev(int levelPrev) {
        this.levelPrev = levelPrev;
    }

    public final void setMaxTransparency(float maxTransparency) {
        this.maxTransparency = maxTransparency;
    }

    public final void setMinTransparency(float minTransparency) {
        this.minTransparency = minTransparency;
    }

    public final MutableLiveData<Unit> getSettingsChanged() {
        return this.settingsChanged;
    }

    public final boolean isCycle() {
        return this.cycle;
    }

    public final boolean isDrawOnTop() {
        return this.drawOnTop;
    }

    public final MutableLiveData<Boolean> getEnabled() {
        return this.enabled;
    }

    public final int getLevelNext() {
        return this.levelNext;
    }

    public final int getLevelPrev() {
        return this.levelPrev;
    }

    public final float getMaxTransparency() {
        return this.maxTransparency;
    }

    public final float getMinTransparency() {
        return this.minTransparency;
    }

    public final void saveSettings() {
        // The keys here must match the ones read in the constructor, or saved values will not load
        // back. apply writes asynchronously, so a read straight from disk right after may still
        // see old values.
        this.onionPrefs.edit().putInt("LEVEL_NEXT", this.levelNext).putInt("LEVEL_PREV", this.levelPrev).putBoolean("DRAW_ON_TOP", this.drawOnTop).putFloat("MAX_TRANSPARENCY", this.maxTransparency).putFloat("MIN_TRANSPARENCY", this.minTransparency).putBoolean("CYCLE", this.cycle).apply();
    }

    public final void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public final void setDrawOnTop(boolean drawOnTop) {
        this.drawOnTop = drawOnTop;
    }

    public final void setLevelNext(int levelNext) {
        this.levelNext = levelNext;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
