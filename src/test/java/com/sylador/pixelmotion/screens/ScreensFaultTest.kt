/*
 * Checks import edge cases under Robolectric with native graphics, so Bitmap.compress and
 * BitmapFactory produce and read real PNG bytes. The APNG test builds a file by hand. pngChunks
 * splits a real PNG of a solid bitmap into its chunks, chunk writes each one back with its length
 * and CRC, and fcTL supplies each sub-frame's frame control before ApngDecoder composites them.
 * The other tests cover a plain PNG, a truncated file, a failed GIF import and the import size
 * budget.
 */
package com.sylador.pixelmotion.screens

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import apng.ApngDecoder
import app.util.MemoryBudget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32

/** The rules behind import and export that are easy to get wrong. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensFaultTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val red = 0xFFFF0000.toInt()
    private val green = 0xFF00FF00.toInt()
    private val blue = 0xFF0000FF.toInt()

    /**
     * Writes one PNG chunk: a big-endian length that counts the data only, the four-letter type,
     * the data, then a CRC32 taken over the type and the data together.
     */
    private fun chunk(out: DataOutputStream, type: String, data: ByteArray) {
        out.writeInt(data.size)
        out.write(type.toByteArray())
        out.write(data)
        out.writeInt(CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt())
    }

    /**
     * Walks the encoder's output from offset 8, past the signature. Each chunk spans 12 + len
     * bytes (length, type, CRC, data), so a 13-byte IHDR moves pos from 8 to 33. The loop stops
     * once fewer than 8 bytes remain.
     */
    private fun pngChunks(bitmap: Bitmap): List<Pair<String, ByteArray>> {
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val chunks = ArrayList<Pair<String, ByteArray>>()
        var pos = 8
        while (pos + 8 <= png.size) {
            val len = java.nio.ByteBuffer.wrap(png, pos, 4).int
            chunks.add(String(png, pos + 4, 4) to png.copyOfRange(pos + 8, pos + 8 + len))
            pos += 12 + len
        }
        return chunks
    }

    /**
     * Packs big-endian ints back to back, as PNG expects; ints(3, 0) gives eight bytes.
     */
    private fun ints(vararg v: Int) = java.nio.ByteBuffer.allocate(v.size * 4).apply { v.forEach { putInt(it) } }.array()

    /**
     * Builds a 26-byte fcTL body: sequence, width, height, x and y offsets, then the delay as a
     * fraction over 1000, so delayMs 250 reads as 250/1000 s, then the dispose and blend ops.
     */
    private fun fcTL(seq: Int, w: Int, h: Int, x: Int, y: Int, delayMs: Int, dispose: Int, blend: Int) =
        ints(seq, w, h, x, y) + byteArrayOf((delayMs shr 8).toByte(), delayMs.toByte(), (1000 shr 8).toByte(), 1000.toByte(), dispose.toByte(), blend.toByte())

    private fun solid(w: Int, h: Int, c: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

    @Test
    fun apngSubFramesAreBlendedAndDisposed() {
        // 4x4 red; then a 2x2 green at (1,1), cleared after it shows; then a 1x1 blue over (0,0).
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        val first = pngChunks(solid(4, 4, red))
        chunk(data, "IHDR", first.first { it.first == "IHDR" }.second)
        chunk(data, "acTL", ints(3, 0))
        // fcTL and fdAT share one sequence counter, while IDAT chunks carry none, so the default
        // image's data takes no number.
        var seq = 0
        chunk(data, "fcTL", fcTL(seq++, 4, 4, 0, 0, 100, 0, 0))
        first.filter { it.first == "IDAT" }.forEach { chunk(data, "IDAT", it.second) }
        // Dispose op 1 clears this 2x2 area to transparent after the frame shows; the third
        // frame's check at (2,2) depends on it.
        chunk(data, "fcTL", fcTL(seq++, 2, 2, 1, 1, 250, 1, 0))
        // Each fdAT is an IDAT payload with its own sequence number in front.
        pngChunks(solid(2, 2, green)).filter { it.first == "IDAT" }.forEach { chunk(data, "fdAT", ints(seq++) + it.second) }
        // Blend op 1 draws the blue pixel over what is already there instead of replacing the
        // area.
        chunk(data, "fcTL", fcTL(seq++, 1, 1, 0, 0, 40, 0, 1))
        pngChunks(solid(1, 1, blue)).filter { it.first == "IDAT" }.forEach { chunk(data, "fdAT", ints(seq++) + it.second) }
        chunk(data, "IEND", ByteArray(0))

        val apng = ApngDecoder().decode(out.toByteArray())
        assertEquals(listOf(100L, 250L, 40L), apng.frames.map { it.delay })
        val frames = apng.frames.map { BitmapFactory.decodeByteArray(it.data, 0, it.data.size) }
        assertEquals(red, frames[0].getPixel(2, 2))
        assertEquals(green, frames[1].getPixel(2, 2))
        assertEquals(red, frames[1].getPixel(0, 0))
        // The green square was disposed to transparent; blue laid over red at (0,0).
        assertEquals(0, frames[2].getPixel(2, 2))
        assertEquals(blue, frames[2].getPixel(0, 0))
        assertEquals(red, frames[2].getPixel(3, 3))
    }

    @Test
    fun aPlainPngIsOneFrame() {
        val png = ByteArrayOutputStream().also { solid(3, 2, blue).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val apng = ApngDecoder().decode(png)
        assertEquals(1, apng.frames.size)
        assertEquals(3, apng.width)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aTruncatedApngIsRefused() {
        val png = ByteArrayOutputStream().also { solid(3, 2, blue).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Twenty bytes keep the signature and stop inside the IHDR chunk, and the decoder is
        // expected to throw IllegalArgumentException rather than return frames.
        ApngDecoder().decode(png.copyOf(20))
    }

    @Test
    fun aFileThatIsNoGifMakesNoProject() {
        val file = File(app.cacheDir, "fake.gif").apply { writeText("GIF? no") }
        val storage = ScreensTestSupport.storage()
        // Counting the entries first lets the later check catch a half-made project folder left by
        // the failed import.
        val before = storage.projectsDir.file.list()!!.size
        // runCatching inside onMain turns the failure into a Boolean instead of letting it escape
        // the coroutine.
        val failed = ScreensTestSupport.onMain { runCatching { storage.createProjectFromFile("Fake", 4, 4, file, "image/gif") }.isFailure }
        assertTrue(failed)
        assertEquals(before, storage.projectsDir.file.list()!!.size)
    }

    @Test
    fun theImportBudgetFollowsTheMemoryClass() {
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setMemoryClass(64)
        // 30% of 64 MB, 4 bytes a pixel: a 2243 px square.
        assertEquals(2243, MemoryBudget.calculateCacheSize(app))
        // At 512 MB the same sum gives a square of about 6345 px, which is above the cap.
        shadowOf(manager).setMemoryClass(512)
        // Capped by the largest bitmap side.
        assertEquals(4096, MemoryBudget.calculateCacheSize(app))
    }
}
