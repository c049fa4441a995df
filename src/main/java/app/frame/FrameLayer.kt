/*
 * Keeps one layer of a frame as a base bitmap, which is stored as a PNG in the project directory,
 * plus an optional work bitmap that holds edits until flushOverlay draws them onto the base.
 * loadBitmap decodes the base lazily. getOrCreateWorkBitmap starts an edit, and flushOverlay or
 * resetBitmaps ends it. The name, hidden and linked fields round-trip through toJson and fromJson.
 * The pixels leave through saveToFile or writeEntry.
 */
package app.frame

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class FrameLayer(
    private val project: Project,
    val fileName: String,
    var name: String
) {
    var isHidden = false
    var isLinked = true

    var baseBitmap: Bitmap? = null
    var workBitmap: Bitmap? = null
    var workCanvas: Canvas? = null
    private var baseCanvas: Canvas? = null

    /**
     * SRC mode replaces destination pixels, alpha included, instead of blending, so transparent
     * areas of the work bitmap also clear the base.
     */
    private val paint: Paint by lazy {
        Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
    }

    /**
     * 优先使用编辑中的 workBitmap，否则返回 baseBitmap。
     */
    fun getDisplayBitmap(): Bitmap? = workBitmap ?: baseBitmap

    /**
     * Flush changes from work bitmap to base bitmap
     */
    fun flushOverlay() {
        val work = workBitmap ?: return
        // If no base bitmap is loaded, the canvas is null and the edits are discarded when the
        // work fields are cleared.
        val canvas = ensureBaseCanvas()
        canvas?.drawBitmap(work, 0f, 0f, paint)
        workBitmap = null
        workCanvas = null
    }

    /**
     * With flush false, both bitmaps are dropped without recycling, so the next loadBitmap reads
     * the file again.
     */
    fun resetBitmaps(flush: Boolean) {
        if (flush) {
            flushOverlay()
        } else {
            baseBitmap = null
            baseCanvas = null
        }
        workBitmap = null
        workCanvas = null
    }

    fun ensureBaseCanvas(): Canvas? {
        if (baseCanvas != null) return baseCanvas
        if (baseBitmap == null) return null

        // 确保 baseBitmap 是可变的，以便绘制
        if (!baseBitmap!!.isMutable) {
            val b = baseBitmap!!
            val mutable = b.copy(b.config ?: Bitmap.Config.ARGB_8888, true)
            // The immutable original is recycled only after the mutable copy exists.
            baseBitmap?.recycle()
            baseBitmap = mutable
        }

        baseCanvas = Canvas(baseBitmap!!)
        return baseCanvas
    }

    fun getOrCreateWorkBitmap(): Bitmap {
        if (workBitmap != null) return workBitmap!!

        // 首次修改，创建 work buffer
        workBitmap = project.extractLayerBitmap() ?: baseBitmap!!.copy(baseBitmap!!.config ?: Bitmap.Config.ARGB_8888, true)

        // Drawing the base over the new buffer with SRC makes it an exact copy of the base
        // whatever created it; baseBitmap must already be loaded.
        workCanvas = Canvas(workBitmap!!)
        workCanvas!!.drawBitmap(baseBitmap!!, 0f, 0f, paint) // Sync

        return workBitmap!!
    }

    /**
     * Blocks the calling thread until the decode finishes.
     */
    fun loadBitmapSync(): Bitmap = runBlocking {
        loadBitmap()
    }

    suspend fun loadBitmap(): Bitmap {
        // A recycled base counts as not loaded and is decoded again.
        if (baseBitmap != null && !baseBitmap!!.isRecycled) {
            return baseBitmap!!
        }
        val path = filePath
        val options = BitmapFactory.Options().apply {
            inDither = false
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // A mutable decode lets ensureBaseCanvas skip its copy.
            inMutable = true
        }

        val loadedBitmap = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(path, options)
        }

        // decodeFile returns null for a missing or unreadable file, so a new layer starts as a
        // blank bitmap at the project's size.
        val bitmap = loadedBitmap ?: Bitmap.createBitmap(
            project.width,
            project.height,
            Bitmap.Config.ARGB_8888
        )
        bitmap.setHasAlpha(true)
        baseBitmap = bitmap
        // Cleared so the canvas is rebuilt for the new bitmap.
        baseCanvas = null
        return baseBitmap!!
    }

    val filePath: String
        get() = project.projectDirPath + File.separator + fileName

    /** Drops the bitmaps and deletes the layer's files. */
    fun clear() {
        resetBitmaps(false)
        deleteFiles()
    }

    fun deleteFiles() {
        File("$filePath.thmb").delete()
        File(filePath).delete()
    }

    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("fileName", fileName)
        obj.put("name", name)
        // Flags are written only when they differ from the defaults that fromJson assumes (hidden
        // false, linked true).
        if (isHidden) obj.put("hidden", isHidden)
        if (!isLinked) obj.put("linked", isLinked)
        return obj
    }

    fun resizeBase(
        editBuffer: Bitmap,
        editBufferCanvas: Canvas,
        width: Int,
        height: Int,
        scale: Boolean,
        filter: Boolean,
        x: Int,
        y: Int
    ) {
        val source = baseBitmap ?: return
        // Scaling stretches the base to width×height. Otherwise the base is drawn unscaled at (x,
        // y) into the caller's buffer, which sets the new size. For example, a 100×100 base with
        // x=10, y=20 lands in Rect(10, 20, 110, 120). The copy keeps the result apart from the
        // reused buffer.
        val newBase: Bitmap = if (scale) {
            Bitmap.createScaledBitmap(source, width, height, filter)
        } else {
            editBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            editBufferCanvas.drawBitmap(source, null, Rect(x, y, source.width + x, source.height + y), null)
            editBuffer.copy(editBuffer.config ?: Bitmap.Config.ARGB_8888, true)
        }

        baseBitmap = newBase
        baseCanvas = Canvas(newBase)
    }

    suspend fun saveToFile() {
        val path = filePath
        // Unflushed edits in the work bitmap are saved in preference to the base.
        val b = workBitmap ?: baseBitmap
        if (b == null) {
            Log.w("${FrameLayer::class.java.simpleName}", "Saving null frame?!")
            return
        }
        withContext(Dispatchers.IO) {
            FileOutputStream(path).use { out ->
                b.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }

    fun writeEntry(out: ZipOutputStream) {
        out.putNextEntry(ZipEntry(fileName))
        // With no bitmap loaded, the entry is written empty.
        getDisplayBitmap()?.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.closeEntry()
    }

    companion object {
        fun fromJson(project: Project, frame: Frame, obj: JSONObject): FrameLayer? {
            try {
                val fileName = obj.getString("fileName")
                // A missing name is generated by the frame, but a missing fileName throws
                // JSONException, and null is returned.
                val name = if (obj.has("name")) obj.getString("name") else frame.nextLayerName()
                val hidden = obj.optBoolean("hidden", false)
                val linked = obj.optBoolean("linked", true)

                return FrameLayer(project, fileName, name).apply {
                    this.isHidden = hidden
                    this.isLinked = linked
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
