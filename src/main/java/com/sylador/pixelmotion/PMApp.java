/*
 * Application class that publishes itself as a static instance, sets up the service locator and
 * preferences, starts the Mobile Ads SDK and registers a notification channel in onCreate. The
 * instance and config accessors throw an uninitialized-property error when read before onCreate
 * has set them. The paint performers repository is built lazily on first request, from the
 * config's raster_editor_prefs preferences. So it too must not be requested before onCreate.
 */
package com.sylador.pixelmotion;

import com.google.android.gms.ads.initialization.InitializationStatus;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.android.gms.ads.MobileAds;
import com.sylador.pixelmotion.model.paint.performer.PaintPerformersRepository;

import app.di.ServiceLocator;

import kotlin.jvm.functions.Function0;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import app.settings.AppPreferences;

public final class PMApp extends Application {
    public static final Companion Companion = new Companion(null);
    /**
     * Stays null until onCreate runs. getInstance then returns null, while Companion.requireApp
     * throws.
     */
    private static PMApp instance;
    private AppPreferences config;

    /**
     * Kotlin lazy without a mode is synchronized, so RepositoryFactory runs at most once, even
     * when first requested from several threads.
     */
    private final Lazy paintPerformersRepository = LazyKt.lazy(new RepositoryFactory());

    public static final PMApp getInstance() {
        return instance;
    }

    private static final void checkInitStatus(InitializationStatus status) {
        // the ads initialization result is not inspected
    }

    public final AppPreferences getConfig() {
        AppPreferences appPreferences = this.config;
        if (appPreferences != null) {
            return appPreferences;
        }
        // This call always throws, so the throw null after it is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("config");
        throw null;
    }

    public final PaintPerformersRepository getPaintPerformersRepository() {
        return (PaintPerformersRepository) this.paintPerformersRepository.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the rest of setup, so code run from ServiceLocator.init
        // can already call requireApp. getConfig would still throw there, because config is
        // assigned only on the next line.
        instance = this;
        ServiceLocator.INSTANCE.init(this);
        this.config = new AppPreferences(this);
        MobileAds.initialize(this, status -> checkInitStatus(status));
        // Low importance, so notifications make no sound. Creating a channel with an existing id on
        // each start does not duplicate it.
        NotificationChannel notificationChannel = new NotificationChannel("project_persistance", "Project save/export/persist while background", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final PMApp requireApp() {
            PMApp instance = PMApp.getInstance();
            if (instance != null) {
                return instance;
            }
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }
    }

    /**
     * Initializer for the lazy repository. Because it reads getConfig, it throws if invoked before
     * onCreate has set config.
     */
    final class RepositoryFactory extends Lambda implements Function0 {
        RepositoryFactory() {
            super(0);
        }

        @Override
        public final PaintPerformersRepository invoke() {
            AppPreferences config = PMApp.this.getConfig();
            return new PaintPerformersRepository(config.getPreferences("raster_editor_prefs"));
        }
    }
}
