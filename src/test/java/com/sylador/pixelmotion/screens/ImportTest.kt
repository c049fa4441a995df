/*
 * Feeds images to RasterImportActivity in three ways: as a shared content URI, as a viewed http
 * link, or as a URI picked from the list with editing turned off. Files are placed in the cache
 * directory and served through the app's FileProvider. The test waits until the preview offers the
 * primary button, then confirms and reads the new project back from disk using the guid in the
 * activity's result. The tests check pixels, frame count and delays for PNG, GIF and APNG input.
 * They also cover downsampling of an oversized image, cancelling, and the error state for
 * unreadable bytes.
 */
package com.sylador.pixelmotion.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import app.frame.Project
import app.util.MemoryBudget
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import com.sun.net.httpserver.HttpServer
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.activity.importing.RasterImportActivity
import com.sylador.pixelmotion.screens.ScreensTestSupport.COLORS
import com.sylador.pixelmotion.screens.ScreensTestSupport.DELAYS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** Images shared to the app or picked in the list become projects. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ScreensTestSupport.resetFileProviderCache()
        // Scans the projects directory before each test so later lookups by guid start from what
        // is on disk.
        ScreensTestSupport.onMain { ScreensTestSupport.storage().projectsDir.fillEntries(true) }
    }

    private fun shared(name: String, bytes: ByteArray): Uri {
        // The file name without its extension becomes the suggested project name, as the sprite
        // and picked tests show.
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "com.sylador.pixelmotion.provider", file)
    }

    private fun png(bitmap: Bitmap): ByteArray =
        java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** A 5x4 image whose pixels all differ. */
    private fun pattern(): Bitmap = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888).apply {
        // Red grows by 50 per column and green by 60 per row, so every pixel differs; for example,
        // (2, 1) is 0xFF643C33. A shifted or flipped import therefore fails the per-pixel
        // comparison.
        for (y in 0 until 4) for (x in 0 until 5) setPixel(x, y, 0xFF000000.toInt() or (x * 50 shl 16) or (y * 60 shl 8) or 0x33)
    }

    private fun openSend(uri: Uri): Activity {
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .setClass(app, RasterImportActivity::class.java)
        return open(intent)
    }

    /**
     * Works for any intent. It waits for the preview's primary button or for the activity to
     * finish, whichever comes first, and fails if neither happens.
     */
    private fun open(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(RasterImportActivity::class.java, intent).setup().get()
        assertTrue("no preview", ScreensTestSupport.waitUntil {
            activity.findViewById<View>(R.id.primaryButton) != null || activity.isFinishing
        })
        return activity
    }

    /** Confirms the import; the project of the activity's result. */
    private fun confirm(activity: Activity): Project {
        activity.findViewById<View>(R.id.primaryButton)!!.performClick()
        assertTrue(ScreensTestSupport.waitUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val guid = shadowOf(activity).resultIntent.getStringExtra("PROJECT_DATA_KEY")!!
        // Read back from disk, as the list does after a start.
        return ScreensTestSupport.onMain {
            val storage = ScreensTestSupport.storage()
            storage.projectsDir.fillEntries(true)
            // Each layer's bitmap is loaded here so that frameBitmap has pixels to compare.
            storage.findProjectByGuid(guid)!!.also { p -> p.frames.forEach { f -> f.layers.forEach { it.loadBitmap() } } }
        }
    }

    private fun frameBitmap(project: Project, i: Int): Bitmap = project.frames[i].layers[0].getDisplayBitmap()!!

    @Test
    fun aSharedPngBecomesAOneFrameProjectAndOpensTheEditor() {
        val source = pattern()
        val activity = openSend(shared("sprite.png", png(source)))
        assertEquals("sprite", activity.findViewById<EditText>(R.id.name_edit_text)!!.text.toString())
        val project = confirm(activity)
        assertEquals("sprite", project.name)
        assertEquals(1, project.frameCount)
        val bitmap = frameBitmap(project, 0)
        for (y in 0 until 4) for (x in 0 until 5) assertEquals(source.getPixel(x, y), bitmap.getPixel(x, y))
        // A shared image goes on into the editor, opened on the new project.
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        assertEquals(project.guid, editor.getStringExtra("PROJECT_DATA_KEY"))
    }

    @Test
    fun aViewedWebImageLinkOpensTheImport() {
        val source = pattern()
        val bytes = png(source)
        // Port 0 picks a free port on the loopback address; the handler serves the PNG with its
        // exact length.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/sprite.png") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { out -> out.write(bytes) } }
        server.start()
        try {
            val link = Uri.parse("http://127.0.0.1:${server.address.port}/sprite.png")
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(link, "image/png")
            // Resolving the view intent checks that the app's intent filter accepts an http image
            // link, not just that the activity works when named directly.
            val info = app.packageManager.resolveActivity(intent, 0)
            assertNotNull("no activity for the link", info)
            assertEquals(RasterImportActivity::class.java.name, info!!.activityInfo.name)
            // The resolved class is set on the intent so Robolectric builds that activity with the
            // link as its data.
            val project = confirm(open(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)))
            val bitmap = frameBitmap(project, 0)
            for (y in 0 until 4) for (x in 0 until 5) assertEquals(source.getPixel(x, y), bitmap.getPixel(x, y))
        } finally {
            // Stopped with no delay, even when an assertion fails, so the port is freed.
            server.stop(0)
        }
    }

    @Test
    fun theListsImportReturnsTheProjectWithoutTheEditor() {
        val intent = Intent(app, RasterImportActivity::class.java)
            .setData(shared("picked.png", png(pattern()))).putExtra("should_edit", false)
        val project = confirm(open(intent))
        assertEquals("picked", project.name)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anAnimatedGifKeepsEveryFrameAndDelay() {
        val out = java.io.ByteArrayOutputStream()
        // A 6 by 4 GIF with loop count 0; each frame is 24 pixels of one color.
        val encoder = GifEncoder(out, 6, 4, 0)
        for (i in 0 until 3) {
            // The alpha byte is masked off because the encoder takes RGB values; each delay is
            // given in milliseconds.
            encoder.addImage(IntArray(24) { COLORS[i] and 0xFFFFFF }, 6, ImageOptions().setDelay(DELAYS[i].toLong(), TimeUnit.MILLISECONDS))
        }
        encoder.finishEncoding()
        val project = confirm(openSend(shared("walk.gif", out.toByteArray())))
        assertEquals(3, project.frameCount)
        for (i in 0 until 3) {
            assertEquals(DELAYS[i], project.getFrameDelayAt(i))
            assertEquals(COLORS[i], frameBitmap(project, i).getPixel(2, 2))
        }
    }

    @Test
    fun anApngKeepsEveryFrameAndDelay() {
        val source = ScreensTestSupport.threeFrameProject(name = "Source")
        // The APNG input is the app's own export of the 4-pixel-wide project at scale 2, which is
        // why the import is 8 wide.
        val apng = ScreensTestSupport.onMain { source.exportFile(app, Project.ExportFormat.APNG, 2)!! }
        val project = confirm(openSend(shared("dance.png", apng.readBytes())))
        assertEquals(3, project.frameCount)
        assertEquals(8, project.width)
        for (i in 0 until 3) {
            assertEquals(DELAYS[i], project.getFrameDelayAt(i))
            assertEquals(COLORS[i], frameBitmap(project, i).getPixel(7, 5))
        }
    }

    @Test
    fun aLargeImageIsDownsampledWithBothSizesShown() {
        val budget = MemoryBudget.calculateCacheSize(app)
        // Going 50 pixels past the memory budget makes the import halve the image. For a width of
        // 1050 the message reads "525 (1050)".
        val width = budget + 50
        val big = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(COLORS[2]) }
        val activity = openSend(shared("big.png", png(big)))
        assertEquals("${width / 2} ($width)", activity.findViewById<TextView>(R.id.message_text)!!.text.toString())
        // The header shows the height the same way: 8 becomes 4.
        assertEquals("4 (8)", activity.findViewById<TextView>(R.id.headerText)!!.text.toString())
        val project = confirm(activity)
        assertEquals(width / 2, project.width)
        assertEquals(4, project.height)
    }

    @Test
    fun cancelLeavesNoProject() {
        // Counts project entries on disk; a missing directory counts as zero.
        val before = File(app.filesDir, "projects").list()?.size ?: 0
        val activity = openSend(shared("sprite.png", png(pattern())))
        activity.findViewById<View>(R.id.cancelButton)!!.performClick()
        // Gives the cancel click time to finish the activity.
        ScreensTestSupport.advance(200)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(before, File(app.filesDir, "projects").list()?.size ?: 0)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anUnreadableFileShowsTheError() {
        val activity = openSend(shared("broken.png", "not an image".toByteArray()))
        // The failure shows up after loading, so the test waits for the neutral button before
        // checking the error label.
        assertTrue(ScreensTestSupport.waitUntil { activity.findViewById<View>(R.id.neutralButton)?.visibility == View.VISIBLE })
        val label = activity.findViewById<TextView>(R.id.labelText)!!
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals(app.getString(R.string.import_image_unknown_error), label.text.toString())
        // With nothing to import, the confirm button is hidden and only the neutral button closes
        // the screen.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.primaryButton)!!.visibility)
        activity.findViewById<View>(R.id.neutralButton)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
