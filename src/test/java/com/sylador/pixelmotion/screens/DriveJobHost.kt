/*
 * Replaces the platform's job handling for SyncDriveService in tests. The shadow scheduler's
 * enqueue puts every work item into one shared queue, and the shadow JobParameters hands them out
 * from dequeueWork, setting drained once it finds the queue empty. runJobs starts the service with
 * such parameters and waits for that flag. Queue and flag live in a singleton, so clear must run
 * before each test.
 */
package com.sylador.pixelmotion.screens

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import com.sylador.pixelmotion.service.SyncDriveService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobScheduler
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The host's JobScheduler for SyncDriveService: Robolectric's keeps no work items and runs no job,
 * so this one queues what the app enqueues and runs the job the way the system does (onStartJob,
 * then dequeueWork/completeWork until the queue is empty).
 */
object DriveJobHost {
    /**
     * The thread-safe queue and the volatile flag let runJobs poll drained while the job takes
     * items from another thread.
     */
    val queue = ConcurrentLinkedQueue<JobWorkItem>()
    @Volatile
    var drained = false

    fun clear() {
        queue.clear()
        drained = false
    }

    /** Runs SyncDriveService over the queued work until it has taken all of it. */
    fun runJobs(timeoutMs: Long = 30_000) {
        // The flag is reset first so that a drain from an earlier run cannot end this wait at
        // once.
        drained = false
        val controller = Robolectric.buildService(SyncDriveService::class.java).create()
        // Parameters built through Shadow take their dequeueWork and completeWork from
        // ShadowQueueJobParameters.
        val params = Shadow.newInstanceOf(JobParameters::class.java)
        // Returning true from onStartJob means the job goes on after the call, so completion is
        // detected through drained.
        assertTrue("job not started", controller.get().onStartJob(params))
        assertTrue("job did not finish", ScreensTestSupport.waitUntil(timeoutMs) { drained })
        // The predicate never holds, so this waits out the full 200 ms and lets the job finish
        // after its last dequeue before destroy.
        ScreensTestSupport.waitUntil(200) { false }
        controller.destroy()
    }
}

/**
 * The shadow is bound by class name because the implementation class is not part of the public
 * SDK.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class ShadowQueueingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // Only the item is kept; nothing runs until runJobs.
        DriveJobHost.queue.add(work)
        return JobScheduler.RESULT_SUCCESS
    }
}

@Implements(JobParameters::class)
class ShadowQueueJobParameters {
    @Implementation
    fun dequeueWork(): JobWorkItem? = DriveJobHost.queue.poll().also { if (it == null) DriveJobHost.drained = true }

    @Implementation
    fun completeWork(work: JobWorkItem) {
    }
}
