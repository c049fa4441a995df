/*
 * Keeps the current project available to the editor while a foreground service runs.
 * Companion.start puts a project GUID into the "project" extra and starts the service.
 * onStartCommand looks that GUID up in ProjectStorage and promotes the service to the foreground
 * with a notification that reopens EditorActivity for the same GUID. onCreate and onDestroy set
 * and clear a static instance that Companion.getInstance returns. Coroutines launched in the
 * service's scope run on the main dispatcher under one job, which onDestroy cancels.
 */
package com.sylador.pixelmotion.service;

import app.frame.Project;

import app.di.ServiceLocator;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.activity.editor.EditorActivity;
import com.sylador.pixelmotion.singleton.ProjectStorage;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.concurrent.CancellationException;

/**
 * Used for auto persisting project changes in background
 */
public final class EditorService extends Service implements CoroutineScope {
    private Project project;
    /**
     * Resolved through the ServiceLocator with this service as the second argument; onDestroy
     * calls release with the same service.
     */
    private final ProjectStorage projectStorage =
            (ProjectStorage) ServiceLocator.INSTANCE.get(Reflection.getOrCreateKotlinClass(ProjectStorage.class), this);
    /**
     * Parent of every coroutine launched in this scope, so cancelling it in onDestroy stops all of
     * them together.
     */
    private Job job;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
     * alive.
     */
    private static EditorService instance = null;

    public static final Companion Companion = new Companion(null);

    public EditorService() {
        job = JobKt.Job((Job) null);
    }

    public final Project getProject() {
        return this.project;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        // Each launched coroutine runs on the main thread and is a child of job.
        return Dispatchers.getMain().plus(this.job);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Returning null means clients cannot bind, so the service is only driven by start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        ServiceLocator.INSTANCE.release(this);
        this.job.cancel((CancellationException) null);
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        String projectGuid = intent.getStringExtra("project");
        // The GUID extra is required; a start intent without it throws here, so callers should go
        // through Companion.start.
        Intrinsics.checkNotNull(projectGuid);
        // Replaced on every start command, so getProject returns the project from the most recent
        // start.
        this.project = this.projectStorage.findProjectByGuid(projectGuid);
        Intent editorIntent = new Intent(this, EditorActivity.class);
        // If an EditorActivity is already in the task, activities above it are closed when the
        // notification is tapped.
        editorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editorIntent.putExtra("PROJECT_DATA_KEY", projectGuid);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; with request
        // code 0 and FLAG_UPDATE_CURRENT, a later start with another GUID overwrites the extras of
        // the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, editorIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is posted on the channel with this id.
        Notification.Builder builder = new Notification.Builder(this, "project_persistance")
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getString(R.string.persisting_your_changes_right_now))
                .setSmallIcon(R.drawable.ic_picture_as_pdf)
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "builder.setContentTitle(…\n                .build()");
        // Uses a fixed notification id of 1, so repeated start commands update the same
        // notification rather than adding new ones.
        startForeground(1, notification);
        // If the system kills the service, it is not recreated; only another start command brings
        // it back.
        return START_NOT_STICKY;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context, String projectGUID) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(projectGUID, "projectGUID");
            Intent intent = new Intent(context, EditorService.class);
            intent.putExtra("project", projectGUID);
            context.startService(intent);
        }

        public final EditorService getInstance() {
            // Null before the service's onCreate runs or after its onDestroy.
            return EditorService.instance;
        }
    }
}
