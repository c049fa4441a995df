/*
 * Turns an animated PNG into full-canvas frames. It splits the file into chunks, groups each
 * frame's image data under its fcTL, and rebuilds each group as a small standalone PNG with the
 * original header chunks and an IHDR resized to the frame's sub-rectangle. Each group is decoded
 * and drawn onto one shared canvas at the frame's offset. The canvas is then compressed into that
 * frame's PNG, and the frame's dispose op prepares the canvas for the next frame.
 */
package apng

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32

/**
 * Decodes an animated PNG (PNG chunks acTL, fcTL, fdAT) into whole frames: each [Frame.data] is a
 * standalone PNG of the full canvas after that frame was drawn (sub-rectangles, blend and dispose
 * ops applied), and [Frame.delay] is how long it shows, in ms. A plain PNG gives one frame.
 */
class ApngDecoder {

    class Frame(val data: ByteArray, val delay: Long)

    class Apng(val width: Int, val height: Int, val frames: List<Frame>)

    private class Chunk(val type: String, val data: ByteArray)

    private class FrameControl(
        val width: Int, val height: Int, val x: Int, val y: Int,
        val delayNum: Int, val delayDen: Int, val disposeOp: Int, val blendOp: Int
    ) {
        /**
         * A denominator of 0 counts as 100: delayNum 5 with delayDen 0 gives 5 * 1000 / 100 = 50
         * ms, and 1 over 10 gives 100 ms.
         */
        val delayMs: Long
            get() = delayNum * 1000L / (if (delayDen == 0) 100 else delayDen)
    }

    fun decode(bytes: ByteArray): Apng {
        val chunks = readChunks(bytes)
        val ihdr = chunks.firstOrNull()?.takeIf { it.type == "IHDR" }
            ?: throw IllegalArgumentException("Not a PNG: no IHDR")
        val width = readInt(ihdr.data, 0)
        val height = readInt(ihdr.data, 4)
        // Without an acTL chunk, the input bytes come back unchanged as one frame with no delay.
        if (chunks.none { it.type == "acTL" }) {
            return Apng(width, height, listOf(Frame(bytes, 0)))
        }

        // Chunks that every frame's PNG needs (palette, transparency, colour info), in order.
        val headerChunks = chunks.takeWhile { it.type != "IDAT" }
            .filter { it.type != "IHDR" && it.type != "acTL" && it.type != "fcTL" }

        // Each fcTL starts a frame; its data are the IDAT (only for a frame before the first IDAT)
        // or the fdAT chunks that follow it.
        val parts = ArrayList<Pair<FrameControl, ByteArrayOutputStream>>()
        for (chunk in chunks) {
            when (chunk.type) {
                "fcTL" -> parts.add(readFrameControl(chunk.data) to ByteArrayOutputStream())
                "IDAT" -> parts.lastOrNull()?.second?.write(chunk.data)
                "fdAT" -> parts.lastOrNull()?.second?.write(chunk.data, 4, chunk.data.size - 4)
            }
        }

        val canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        val srcPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
        val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        val frames = ArrayList<Frame>()
        for ((fc, data) in parts) {
            // An fcTL with no image data after it yields no frame.
            if (data.size() == 0) continue
            val png = buildPng(ihdr.data, fc.width, fc.height, headerChunks, data.toByteArray())
            val part = BitmapFactory.decodeByteArray(png, 0, png.size)
                ?: throw IllegalArgumentException("APNG frame can not be decoded")
            // Copied before drawing, so restoring it after the snapshot returns the canvas to how
            // it was before this frame.
            val previous = if (fc.disposeOp == DISPOSE_PREVIOUS) canvasBitmap.copy(Bitmap.Config.ARGB_8888, true) else null
            val left = fc.x.toFloat()
            val top = fc.y.toFloat()
            // Source blending replaces the rectangle's pixels, transparency included; otherwise
            // the frame is composited over the canvas.
            if (fc.blendOp == BLEND_SOURCE) {
                canvas.drawBitmap(part, left, top, srcPaint)
            } else {
                canvas.drawBitmap(part, left, top, null)
            }
            val out = ByteArrayOutputStream()
            // The snapshot comes before disposal, so each stored frame shows this frame drawn, and
            // disposal only shapes the next frame's starting canvas.
            canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            frames.add(Frame(out.toByteArray(), fc.delayMs))
            when (fc.disposeOp) {
                // Only this frame's rectangle is cleared: x 4, y 2, 8 by 6 clears 4 to 12 across
                // and 2 to 8 down.
                DISPOSE_BACKGROUND -> canvas.drawRect(left, top, left + fc.width, top + fc.height, clearPaint)
                DISPOSE_PREVIOUS -> {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    canvas.drawBitmap(previous!!, 0f, 0f, null)
                }
            }
        }
        if (frames.isEmpty()) throw IllegalArgumentException("APNG without frames")
        return Apng(width, height, frames)
    }

    private fun readChunks(bytes: ByteArray): List<Chunk> {
        if (bytes.size < 8 || !PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }) {
            throw IllegalArgumentException("Not a PNG")
        }
        val chunks = ArrayList<Chunk>()
        var pos = 8
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence the 12 +
        // length step; an empty IEND takes 12 bytes.
        while (pos + 8 <= bytes.size) {
            val length = readInt(bytes, pos)
            val type = String(bytes, pos + 4, 4, Charsets.US_ASCII)
            // A length with its top bit set reads as negative, and like data running past the end,
            // it rejects the whole file.
            if (length < 0 || pos + 12 + length > bytes.size) {
                throw IllegalArgumentException("Truncated PNG chunk $type")
            }
            chunks.add(Chunk(type, bytes.copyOfRange(pos + 8, pos + 8 + length)))
            pos += 12 + length
            if (type == "IEND") break
        }
        return chunks
    }

    /**
     * The first four bytes are skipped; the later offsets follow the fcTL layout of the APNG
     * format.
     */
    private fun readFrameControl(d: ByteArray) = FrameControl(
        width = readInt(d, 4), height = readInt(d, 8), x = readInt(d, 12), y = readInt(d, 16),
        delayNum = readShort(d, 20), delayDen = readShort(d, 22),
        disposeOp = d[24].toInt(), blendOp = d[25].toInt()
    )

    private fun buildPng(ihdr: ByteArray, width: Int, height: Int, header: List<Chunk>, idat: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(PNG_SIGNATURE)
        // Copied so the shared IHDR data stays intact; only width and height change, keeping bit
        // depth and colour type.
        val frameIhdr = ihdr.copyOf()
        writeInt(frameIhdr, 0, width)
        writeInt(frameIhdr, 4, height)
        writeChunk(out, "IHDR", frameIhdr)
        header.forEach { writeChunk(out, it.type, it.data) }
        writeChunk(out, "IDAT", idat)
        writeChunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun writeChunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val dos = DataOutputStream(out)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        dos.writeInt(data.size)
        dos.write(typeBytes)
        dos.write(data)
        val crc = CRC32()
        // The CRC covers the type and data but not the length, as PNG requires.
        crc.update(typeBytes)
        crc.update(data)
        dos.writeInt(crc.value.toInt())
    }

    /**
     * Big-endian: bytes 00 00 01 00 read as 256.
     */
    private fun readInt(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xff shl 24) or (b[at + 1].toInt() and 0xff shl 16) or
            (b[at + 2].toInt() and 0xff shl 8) or (b[at + 3].toInt() and 0xff)

    private fun readShort(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xff shl 8) or (b[at + 1].toInt() and 0xff)

    private fun writeInt(b: ByteArray, at: Int, v: Int) {
        b[at] = (v ushr 24).toByte()
        b[at + 1] = (v ushr 16).toByte()
        b[at + 2] = (v ushr 8).toByte()
        b[at + 3] = v.toByte()
    }

    private companion object {
        val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        const val DISPOSE_BACKGROUND = 1
        const val DISPOSE_PREVIOUS = 2
        const val BLEND_SOURCE = 0
    }
}
