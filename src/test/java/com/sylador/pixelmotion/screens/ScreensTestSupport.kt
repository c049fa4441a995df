/*
 * Helpers shared by the screens tests, for driving Robolectric's paused main looper and for making
 * fixtures through the app's own ProjectStorage. onMain starts a coroutine on the main dispatcher
 * and then depends on waitUntil. waitUntil alternates looper idling with short sleeps, so
 * background threads can finish and post back. threeFrameProject and nextStartedActivity build on
 * that loop. The media scanner shadow calls its listener, so code that waits on scan callbacks can
 * finish.
 */
package com.sylador.pixelmotion.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.os.Looper
import android.view.View
import app.di.ServiceLocator
import app.frame.Project
import com.sylador.pixelmotion.singleton.ProjectStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/** Shared by the screens tests: projects made through the program's own storage, and waiting. */
object ScreensTestSupport {
    /**
     * Indexed together with DELAYS by frame number, so threeFrameProject handles at most three
     * frames.
     */
    val COLORS = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt())
    val DELAYS = intArrayOf(100, 200, 300)

    fun storage(): ProjectStorage = ServiceLocator.get(ProjectStorage::class, this)

    fun solid(width: Int, height: Int, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Runs [block] on the main thread (Dispatchers.Main), letting the main looper and background work run until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> onMain(timeoutMs: Long = 20_000, block: suspend CoroutineScope.() -> T): T {
        // Main.immediate runs block at once on this thread, the main looper's, up to its first
        // suspension; the rest runs as waitUntil idles the looper.
        val deferred: Deferred<T> = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        waitUntil(timeoutMs) { deferred.isCompleted }
        // Throws IllegalStateException if the block is still running after the timeout, and
        // rethrows the block's own exception if it failed.
        return deferred.getCompleted()
    }

    /** Idles the main looper (and lets background threads run) until [done] or the time is up. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The sleep gives background threads time to post results, which the next idle then
            // runs.
            Thread.sleep(10)
        }
        // Does one last idle and check after the deadline, and returns false instead of throwing
        // on timeout.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun advance(ms: Long) {
        // Moves the paused looper's clock forward and runs the tasks that fall due; for example, a
        // task posted 250 ms ahead runs with advance(300).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** A project of three frames (red, green, blue; 100, 200, 300 ms), [w] x [h], made like the list makes them. */
    fun threeFrameProject(name: String = "Three", w: Int = 4, h: Int = 3, frames: Int = 3): Project = onMain {
        val storage = storage()
        // Loads the projects directory entries first when its status reads false.
        if (!storage.projectsDir.status.get()) storage.projectsDir.fillEntries(true)
        val project = storage.createProjectFromBitmap(name, solid(w, h, COLORS[0]))
        project.frames[0].delay = DELAYS[0]
        // frames must stay between 1 and 3, since frame i takes COLORS[i] and DELAYS[i].
        for (i in 1 until frames) project.addFrame(solid(w, h, COLORS[i])).delay = DELAYS[i]
        project.save()
        project
    }

    /**
     * The file behind a GenericFileProvider URI (provider_paths.xml: external_files = the external
     * files dir). Read directly: closing the provider's ParcelFileDescriptor needs
     * --add-opens java.base/java.io on this JVM.
     */
    fun providerFile(uri: android.net.Uri): java.io.File {
        // A path of external_files/exports/a.gif resolves to exports/a.gif under the external
        // files dir; any other first segment fails the check.
        val segments = uri.pathSegments
        check(segments.first() == "external_files") { "not an export root: ${'$'}uri" }
        return java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), segments.drop(1).joinToString("/"))
    }

    /** FileProvider keeps its roots in a static cache; each Robolectric test has other directories. */
    fun resetFileProviderCache() {
        // Reaches FileProvider's private static field by reflection. Without clearing it, a later
        // test would map URIs against an earlier test's directories.
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    fun nextStartedActivity(timeoutMs: Long = 20_000): Intent? {
        var intent: Intent? = null
        waitUntil(timeoutMs) {
            // Reading the shadow's next started activity takes it off the queue, so each call
            // returns a later intent; it stays null if the timeout passes.
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        return intent
    }

    /** The view drawn into a bitmap, as a device would show it. */
    fun render(view: View): Bitmap {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}

/**
 * The host's media scanner: Robolectric's records the paths but never calls back, while a device
 * always calls the listener when the scan ends.
 */
@Implements(MediaScannerConnection::class)
class ShadowCallingMediaScanner {
    companion object {
        /**
         * Holds every path passed in, in call order, across all tests in this JVM; nothing here
         * empties it.
         */
        val scanned = ArrayList<String>()

        @JvmStatic
        @Implementation
        fun scanFile(
            context: android.content.Context?, paths: Array<String>?, mimeTypes: Array<String>?,
            callback: MediaScannerConnection.OnScanCompletedListener?
        ) {
            paths?.forEach {
                scanned.add(it)
                // Reports each path as done at once, with a null URI. Null paths give no record
                // and no callback.
                callback?.onScanCompleted(it, null)
            }
        }
    }
}
