/*
 * Shared Robolectric helpers: waitUntil drives the main looper against real time, and nextStarted
 * pops intents of started activities. The others walk view trees, render windows to bitmaps or PNG
 * files, and write small saved projects to disk. Most helpers wait through waitUntil, so a timeout
 * ends the test through fail.
 */
package com.sylador.pixelmotion.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.frame.Project
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Helpers of the start-chain, project-list and settings tests (helper "start"). */
object StartTestSupport {
    /** Runs the main looper (and gives IO threads time) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle runs every task already due on the main looper; the 10 ms sleep then gives
            // background threads time, so a result they post is seen on a later pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // With the default timeout this throws AssertionError after 15 s.
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /** The next activity the app starts (waits for it). */
    fun nextStarted(): Intent {
        val app = RuntimeEnvironment.getApplication()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so successive calls yield successive
        // starts and none is seen twice.
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** Every view under [root], the root included. */
    fun allViews(root: View): List<View> {
        val found = ArrayList<View>()
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val v = queue.removeFirst()
            found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) queue.add(v.getChildAt(i))
        }
        return found
    }

    /** Draws the window once, as a device draws a frame; returns the picture. */
    fun drawFrame(activity: Activity): Bitmap? {
        val decor = activity.window.decorView
        // Before layout the window has no size, and createBitmap throws for a zero width or
        // height, so null is returned instead.
        if (decor.width == 0 || decor.height == 0) return null
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        return bitmap
    }

    /** Writes the window as target/screens/<name>.png, to look at. */
    fun screenshot(activity: Activity, name: String) {
        val bitmap = drawFrame(activity) ?: return
        val dir = File("target/screens")
        dir.mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        FileOutputStream(File(dir, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A saved project under [parent] with [frames] frames, each filled with its own colour. */
    fun makeProject(parent: File, name: String, frames: Int = 1, background: Int = Color.WHITE): Project = runBlocking {
        val project = Project(name, 8, 8, background, parent)
        val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        for (i in 0 until frames) {
            val frame = project.createFrame(i, null)
            // Frame i takes colours[i % 4]: six frames give red, green, blue, yellow, red, green.
            frame.layers[0].ensureBaseCanvas()!!.drawColor(colours[i % colours.size])
        }
        project.save()
        project
    }
}
