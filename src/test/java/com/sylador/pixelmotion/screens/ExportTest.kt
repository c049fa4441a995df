/*
 * Runs a full export starting from the editor. The more menu's export item opens ExportActivity on
 * the selected frame; the test clicks a format and a size, then the export button, and reads the
 * file back through the content URI in the share chooser. Each format is decoded with its own
 * library and checked against the test project's per-frame colors and delays, and the sizes show a
 * 4 by 3 project (3x gives 12 by 9). MP4 goes through an encoder registered with ShadowMediaCodec.
 * The last test expects a refusal when external storage is unmounted.
 */
package com.sylador.pixelmotion.screens

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import apng.ApngDecoder
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.activity.export.ExportActivity
import com.sylador.pixelmotion.screens.ScreensTestSupport.COLORS
import com.sylador.pixelmotion.screens.ScreensTestSupport.DELAYS
import com.waynejo.androidndkgif.GifDecoder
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipInputStream

/** The export screen writes each format, decodable back, and shares it through the provider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var project: Project

    @Before
    fun setUp() {
        // Storage is mounted for every test; the refusal test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ScreensTestSupport.resetFileProviderCache()
        project = ScreensTestSupport.threeFrameProject()
    }

    /** The editor's export item (the editor on frame 2), then [buttons] and Export; the shared file. */
    private fun export(vararg buttons: Int): Pair<Uri, ByteArray> {
        // Selecting the second frame makes the export intent carry frame index 1, and that is why
        // the PNG shows COLORS[1].
        ScreensTestSupport.onMain { project.selectFrame(project.frames[1], false, false) }
        val editor = Robolectric.buildActivity(EditorActivity::class.java,
            Intent(app, EditorActivity::class.java).putExtra("PROJECT_DATA_KEY", project.guid)).setup().get()
        // The editor loads its project asynchronously, so the menu is used only after the paint
        // view has the project.
        ScreensTestSupport.waitUntil { editor.vb.vPaintView.project != null }
        editor.vb.btnMore.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()!!
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_export))
        val intent = ScreensTestSupport.nextStartedActivity()!!
        assertEquals(ExportActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("PROJECT_FRAME_KEY", 0))
        val activity = Robolectric.buildActivity(ExportActivity::class.java, intent).setup().get()
        // Buttons are clicked in the order given, usually a format and then a scale; button6 then
        // starts the export.
        for (id in buttons) activity.findViewById<android.view.View>(id)!!.performClick()
        activity.findViewById<android.view.View>(R.id.button6)!!.performClick()
        val chooser = ScreensTestSupport.nextStartedActivity()
        assertNotNull("no share chooser", chooser)
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.sylador.pixelmotion.provider", uri.authority)
        // The URI must be a content URI of the app's provider authority; providerFile turns it
        // back into a file so its bytes can be read.
        return uri to ScreensTestSupport.providerFile(uri).readBytes()
    }

    @Test
    fun pngIsTheChosenPageScaled() {
        val (_, bytes) = export(R.id.btnModePng, R.id.btn3x)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(12, bitmap.width)
        assertEquals(9, bitmap.height)
        // Opposite corners both hold frame 2's color, which shows the whole page was scaled and
        // not just part of it.
        assertEquals(COLORS[1], bitmap.getPixel(0, 0))
        assertEquals(COLORS[1], bitmap.getPixel(11, 8))
    }

    @Test
    fun gifHoldsEveryFrameWithItsDelay() {
        val (uri, bytes) = export(R.id.btnModeGif, R.id.btn2x)
        assertTrue(uri.path!!.endsWith(".gif"))
        // GifDecoder reads from a path, so the bytes are first written to a temporary file.
        val file = File.createTempFile("export", ".gif").apply { writeBytes(bytes) }
        val frames = GifDecoder().loadUsingIterator(file.absolutePath)!!
        var i = 0
        while (frames.hasNext()) {
            val frame = frames.next()
            assertEquals(8, frame.bitmap.width)
            assertEquals(6, frame.bitmap.height)
            // At 2x the 4 by 3 project becomes 8 by 6; pixel (3, 3) lies inside it and carries
            // each frame's flat color.
            assertEquals(COLORS[i], frame.bitmap.getPixel(3, 3))
            assertEquals(DELAYS[i], frame.delayMs)
            i++
        }
        assertEquals(3, i)
    }

    @Test
    fun apngHoldsEveryFrameWithItsDelay() {
        val (_, bytes) = export(R.id.btnModeApng, R.id.btn2x)
        val apng = ApngDecoder().decode(bytes)
        assertEquals(3, apng.frames.size)
        apng.frames.forEachIndexed { i, frame ->
            val bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size)
            assertEquals(8, bitmap.width)
            assertEquals(COLORS[i], bitmap.getPixel(7, 5))
            // APNG frame delays are longs, so the expected int delay is converted.
            assertEquals(DELAYS[i].toLong(), frame.delay)
        }
    }

    @Test
    fun zipHoldsEveryFrameAsAnImage() {
        val (_, bytes) = export(R.id.btnModeZip, R.id.btn1x)
        val names = ArrayList<String>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                names.add(entry.name)
                val image = zip.readBytes()
                val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                assertEquals(4, bitmap.width)
                // Entries are checked in the order they are stored, so the nth entry must hold the
                // nth frame's color.
                assertEquals(COLORS[names.size - 1], bitmap.getPixel(1, 1))
            }
        }
        assertEquals(3, names.size)
    }

    @Test
    fun mp4EncodesTheFramesForTheirDelays() {
        val lumas = ArrayList<Int>()
        var frameBytes = 0
        // The AVC encoder has 1 MiB input and output buffers, which is enough for one 115200-byte
        // frame. For each non-empty input it records the size and the first byte, which is the
        // first luma sample, then copies the input to the output unchanged. The byte is read at an
        // absolute index before put, because put consumes the input.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input: ByteBuffer, output: ByteBuffer ->
            if (input.remaining() > 0) {
                frameBytes = input.remaining()
                lumas.add(input.get(input.position()).toInt() and 0xff)
            }
            output.put(input)
        })
        val (uri, bytes) = export(R.id.btnModeMp4, R.id.btnModeP240)
        assertTrue(uri.path!!.endsWith(".mp4"))
        // 240 high, 4:3 -> 320 wide, YUV 4:2:0.
        assertEquals(320 * 240 * 3 / 2, frameBytes)
        // Delays 100, 200, 300 at one video frame per 100 ms: 1 red, 2 green, 3 blue.
        assertEquals(listOf(82, 144, 144, 41, 41, 41), lumas)
        // The encoder echoes its input, so the shared file is exactly six raw frames, one for
        // every 100 ms of total delay.
        assertEquals(6 * frameBytes, bytes.size)
    }

    @Test
    fun unmountedStorageIsRefused() {
        // The activity is opened directly, not from the editor, because only the refusal is being
        // tested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val intent = Intent(app, ExportActivity::class.java).putExtra("PROJECT_KEY", project.guid)
        val activity = Robolectric.buildActivity(ExportActivity::class.java, intent).setup().get()
        activity.findViewById<android.view.View>(R.id.button6)!!.performClick()
        // Gives the toast posted by the click time to show before its text is read.
        ScreensTestSupport.advance(500)
        assertEquals(app.getString(R.string.is_not_mounted), ShadowToast.getTextOfLatestToast())
        // No share chooser was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
