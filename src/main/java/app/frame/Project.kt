package app.frame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.action.layer.MergeLayerAction
import app.entries.EntryState
import app.paint.operation.PaintOperation
import com.google.api.client.http.FileContent
import com.squareup.gifencoder.DisposalMethod
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import com.squareup.gifencoder.MedianCutQuantizer
import com.squareup.gifencoder.NearestColorDitherer
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File as DriveFile
import app.util.FileUtils
import app.util.VideoEncoder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved animation. Directory with settings.json and various bitmaps.
 */
class Project(directory: File, isDownloaded: Boolean = true) : Document {
    var directory = directory
    val settingsFile get() = File(directory, "settings.json")
    override var name = ""
    // If the project was synced to Google Drive, this will
    // hold its file id. Otherwise, this will be null.
    var gdriveFileId: String? = null
    // Timestamp of last modification (add frame, add layer, etc)
    var lastModifiedSec = directory.lastModified() / 1_000
        private set
    // How many modifications exist on this project. Incremented
    // by 1 on modifications.
    var modificationsCounter = 0L
    // Number of modifications on this project which were
    // successfully synchronized to Google Drive.
    var syncedModificationsCounter = 0L
    // If true, this project is on the device memory. If false,
    // this project is only on Google Drive.
    var isDownloaded = isDownloaded

    var projectDir: File
        get() = settingsFile.parentFile
        set(value) { directory = value }

    /**
     * Every change bumps the counter and writes settings.json. Comparing it with
     * syncedModificationsCounter shows unsynced changes.
     */
    private suspend fun modified() {
        modificationsCounter += 1
        // Seconds, matching the value derived from the directory timestamp.
        lastModifiedSec = System.currentTimeMillis() / 1_000
        save()
    }

    // Width and height, in pixels. Not density-independent!
    var width = 0
    var height = 0
        private set

    val frames = ArrayList<Frame>()
    val layers: ArrayList<FrameLayer> get() = currentFrame?.layers ?: ArrayList()

    enum class Interpolation(val askLevel: Int) {
        NONE(1),
        SMOOTH(2)
    }
    // Frame duration, ms
    var frameDelay = 500
    fun getFrameDelayAt(frameIndex: Int): Int {
        val frame = frames[frameIndex]
        // A frame delay of 0 or less falls back to the project-wide frameDelay.
        return if (frame.delay > 0) frame.delay else frameDelay
    }
    var isOpenGL = false
    var interpolationMode = Interpolation.SMOOTH

    val projectName: String
        get() {
            return if (name.isNotEmpty()) name else directory.name
        }

    var thumbnail: Bitmap? = null

    suspend fun setLayerCount(count: Int) {
        if (frames.isEmpty()) return
        // An unchanged count returns early, so the modification counter is not bumped.
        if (layers.size != count) {
            while (layers.size < count) {
                // A new layer's index is its position in the list.
                layers.add(FrameLayer(this, newLayerFileName(), currentFrame!!.nextLayerName()).also {
                    it.baseBitmap = createLayerBitmap()
                })
            }
            // Layers are removed from the end, and each one is cleared.
            while (layers.size > count) {
                layers.removeAt(layers.size - 1).also {
                    it.clear()
                }
            }
            // Every frame's bitmap count is kept equal to the layer count.
            for (frame in frames) {
                frame.setBitmapCount(count)
            }
            modified()
        }
    }

    suspend fun addFrame(insertBefore: Int = frames.size) {
        // Create a new frame
        val frame = Frame(this)
        // One blank layer per layer of the current frame, with the same names and flags.
        for (i in layers.indices) {
            frame.layers.add(copyLayerStructure(layers[i]))
        }
        if (frame.layers.isEmpty()) frame.layers.add(createLayer(frame))
        frame.selectedIndex = 0
        // insertBefore must be in 0..frames.size.
        frames.add(insertBefore, frame)
        modified()
    }

    suspend fun removeFrame(index: Int) {
        // Removes a frame.
        if (frames.size > 1) {
            val frame = frames.removeAt(index)
            frame.releaseLayers()
            if (currentFrameIndex >= frames.size) currentFrameIndex = frames.size - 1
            modified()
        }
    }

    fun getAbsoluteFrameDirectory(frameIndex: Int): File {
        // Frame folders are numbered from 1, so index 0 maps to "1".
        return File(directory, "${frameIndex + 1}")
    }

    suspend fun save() {
        // Pending edits count as one modification: modified() bumps the counter and saves again.
        if (isPendingSave) {
            isPendingSave = false
            try {
                modified()
            } catch (e: Exception) {
                isPendingSave = true
                throw e
            }
            return
        }
        withContext(Dispatchers.IO) { directory.mkdirs() }
        for (frame in frames) {
            for (layer in frame.layers) {
                // Layers never loaded keep their file as it is.
                if (layer.getDisplayBitmap() != null) layer.saveToFile()
            }
        }
        // Save changes on disk
        writeProject(settingsFile.absolutePath, toJson().toString(4))
    }

    private fun toJson(): JSONObject {
        return JSONObject().apply {
            put("timestamp_modified_sec", lastModifiedSec)
            if (isOpenGL) {
                // The key is written only when true.
                put("is_opengl", true)
            }
            val jsonLayers = JSONArray()
            for (layer in layers) {
                jsonLayers.put(layer.toJson())
            }
            put("layers", jsonLayers)
            val jsonFrames = JSONArray()
            for (frame in frames) {
                jsonFrames.put(frame.toJson())
            }
            put("animation", jsonFrames)
            put("interpolationValue", interpolationMode.name)
            put("name", name)
            // When gdriveFileId is null, JSONObject.put removes the key rather than storing null.
            put("gdriveFileId", gdriveFileId)
            put("modificationsCounter", modificationsCounter)
            put("syncedModificationsCounter", syncedModificationsCounter)
            put("isDownloaded", isDownloaded)
            put("guid", guid)
            put("width", width)
            put("height", height)
            put("background", background)
            put("frameDelay", frameDelay)
            put("currentFrame", currentFrameIndex)
            put("colorHistory", JSONArray(colorHistory))
        }
    }

    /**
     * Supplies the project's frames one video frame at a time, each step advancing by [frameStep] ms,
     * until the whole animation has been played once.
     */
    fun createFrameProvider(videoWidth: Int, videoHeight: Int, frameStep: Int): VideoEncoder.FrameProvider {
        // The total is computed once here, so frames or delays changed later are not seen by the
        // provider.
        var totalDuration = 0
        for (i in frames.indices) {
            totalDuration += getFrameDelayAt(i)
        }
        return object : VideoEncoder.FrameProvider {
            private var currentFrameIndex = 0
            private var elapsed = 0
            private var frameElapsed = 0

            override fun getWidth(): Int = videoWidth

            override fun getHeight(): Int = videoHeight

            /**
             * Each project frame is drawn once per frameStep ms until its delay is used up, and
             * leftover time is not carried over. Delays 500 and 500 with frameStep 200 draw frame
             * 0 three times, then frame 1 three times, then return false at elapsed 1200, giving
             * six video frames.
             */
            override fun drawNextFrame(canvas: Canvas): Boolean {
                if (frameElapsed >= getFrameDelayAt(currentFrameIndex)) {
                    currentFrameIndex++
                    frameElapsed = 0
                }
                // Past the last frame, playback ends once elapsed has reached the total duration.
                // Otherwise it wraps back to frame 0.
                if (currentFrameIndex >= frames.size) {
                    if (elapsed >= totalDuration) {
                        return false
                    }
                    currentFrameIndex = 0
                }
                val frame = frames[currentFrameIndex]
                elapsed += frameStep
                frameElapsed += frameStep
                frame.drawLayers(canvas, exportPaint)
                canvas.drawColor(background, PorterDuff.Mode.DST_OVER)
                return true
            }
        }
    }

    suspend fun downloadProject(drive: Drive, file: com.google.api.services.drive.model.File) {
        withContext(Dispatchers.IO) {
            try {
                // Download zip file into this project's directory.
                val stream = ByteArrayOutputStream()
                // The whole Drive file is held in memory before it is unzipped.
                drive.files()[file.id].executeMediaAndDownloadTo(stream)

                val zipInputStream = ZipInputStream(ByteArrayInputStream(stream.toByteArray()))
                projectDir.mkdirs()

                var jsonObject: JSONObject? = null

                while (true) {
                    val entry = zipInputStream.nextEntry ?: break
                    val newFile = File(projectDir, entry.name)

                    val destDirPath = projectDir.canonicalPath
                    val destFilePath = newFile.canonicalPath

                    // Rejects entries whose resolved path is outside the project directory, such
                    // as names containing "../".
                    if (!destFilePath.startsWith(destDirPath)) {
                        throw SyncException("Broken project file")
                    }
                    // Entries may sit in subfolders, which are made before their files.
                    if (entry.isDirectory) { newFile.mkdirs(); continue }
                    newFile.parentFile?.mkdirs()

                    BufferedOutputStream(FileOutputStream(newFile)).use { outputStream ->
                        // settings.json is kept as parsed JSON for applyJson. All other entries are
                        // copied byte for byte.
                        if (entry.name == "settings.json") {
                            val bytes = zipInputStream.readBytes()
                            val json = bytes.toString(Charsets.UTF_8)
                            jsonObject = JSONObject(json)
                            outputStream.write(json.toByteArray())
                        } else {
                            zipInputStream.copyTo(outputStream)
                        }
                    }
                }

                // An archive without settings.json is rejected, but entries already extracted stay
                // on disk.
                if (jsonObject == null) {
                    throw SyncException("Broken project file")
                }

                // Project state is applied on the main dispatcher. Only thumbnail creation goes
                // back to IO.
                withContext(Dispatchers.Main) {
                    applyJson(jsonObject)

                    gdriveFileId = file.id

                    thumbnail = withContext(Dispatchers.IO) {
                        createThumbnail()
                    }

                    save()
                }
            } catch (e: Exception) {
                Log.e(TAG, "syncWithGDrive error: ${e.message}")
                throw SyncException("Unable to download file: ${e.message}")
            }
        }
    }

    suspend fun deleteFromGDrive(drive: Drive, gdriveFile: DriveFile?): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Move the Drive copy to the trash before removing the local files
                if (gdriveFile != null) {
                    val trashedFile = DriveFile()
                    trashedFile.setTrashed(true)
                    drive.files().update(gdriveFileId, trashedFile).execute()
                }
                FileUtils.deleteRecursively(projectDir)
            } catch (e: GoogleJsonResponseException) {
                Log.e(TAG, "deleteFromGDrive error: ${e.details}")
                throw SyncException("Unable to create file: ${e.details}")
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The project as a node of the project tree, its identity and its states.

    /** The project's id: the name of its directory, and of its file on Google Drive. */
    var guid: String = directory.name

    override val file: File
        get() = directory

    val projectDirPath: String
        get() = directory.absolutePath

    private var marked = false

    override fun isMarked() = marked

    override fun setMarked(marked: Boolean) {
        this.marked = marked
    }

    /** Renames the project (its shown name; the directory keeps its guid) and saves it. */
    override suspend fun rename(newName: String): Boolean {
        if (newName.isBlank()) return false
        name = newName
        modified()
        return true
    }

    /** Set when the project is removed while Drive sync is on: the sync job trashes and deletes it. */
    var isMarkedForDeletion = false

    /** True once the project's settings were read from disk, or the project was made here. */
    var isLoaded = false
        private set

    /** The colour under the layers (0: transparent), chosen when the project is made. */
    var background = Color.TRANSPARENT

    val syncState = EntryState<ProjectGDriveSyncState>(SyncIdle)

    /** True while the editor has the project open; the sync job leaves it alone then. */
    val editingState = EntryState(false)

    /** True when there are changes that [save] has not written yet. */
    var isPendingSave = false
        private set

    /** Frames per second of the default frame delay. */
    var fps: Int
        get() = if (frameDelay > 0) 1000 / frameDelay else 0
        set(value) {
            if (value > 0) frameDelay = 1000 / value
        }

    /** Makes a new project without frames, in a new directory (named by its guid) under [parentDir]. */
    constructor(name: String, width: Int, height: Int, background: Int, parentDir: File) :
            this(File(parentDir, UUID.randomUUID().toString())) {
        this.name = name
        this.width = width
        this.height = height
        this.background = background
        lastModifiedSec = System.currentTimeMillis() / 1_000
        isLoaded = true
    }

    // ---------------------------------------------------------------------------------------------
    // Frames and layers.

    val frameCount: Int
        get() = frames.size

    /** Index in [frames] of the frame the editor shows and paints on. */
    var currentFrameIndex = 0

    val currentFrame: Frame?
        get() = frames.getOrNull(currentFrameIndex)

    private fun newLayerFileName() = "layer_" + UUID.randomUUID().toString() + ".png"

    private fun createLayerBitmap(): Bitmap =
        Bitmap.createBitmap(max(width, 1), max(height, 1), Bitmap.Config.ARGB_8888)

    /** A blank layer for [frame], named by the frame's next free layer name (not added to it). */
    fun createLayer(frame: Frame): FrameLayer =
        FrameLayer(this, newLayerFileName(), frame.nextLayerName()).also {
            it.baseBitmap = createLayerBitmap()
        }

    /** A copy of [layer]'s pixels and flags for [frame], named by Frame.makeDuplicateName (not added). */
    fun copyLayer(layer: FrameLayer, frame: Frame): FrameLayer {
        val source = layer.getDisplayBitmap() ?: layer.loadBitmapSync()
        return FrameLayer(this, newLayerFileName(), frame.makeDuplicateName(layer)).also {
            it.isHidden = layer.isHidden
            it.isLinked = layer.isLinked
            it.baseBitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        }
    }

    /** A blank layer with [layer]'s name and flags. */
    private fun copyLayerStructure(layer: FrameLayer): FrameLayer =
        FrameLayer(this, newLayerFileName(), layer.name).also {
            it.isHidden = layer.isHidden
            it.isLinked = layer.isLinked
            it.baseBitmap = createLayerBitmap()
        }

    /**
     * Inserts a new frame at [index] (clamped to 0..frames.size) and returns it. With [copy] it
     * holds copies of copy's layers (pixels, names, flags) and its delay; otherwise blank layers
     * with the names and flags of the current frame's layers, or one blank layer in an empty
     * project. The current frame stays the same object. Not undoable by itself.
     */
    fun createFrame(index: Int, copy: Frame?): Frame {
        val frame = Frame(this)
        if (copy != null) {
            for (l in copy.layers) {
                val source = l.getDisplayBitmap() ?: l.loadBitmapSync()
                frame.layers.add(FrameLayer(this, newLayerFileName(), l.name).also {
                    it.isHidden = l.isHidden
                    it.isLinked = l.isLinked
                    it.baseBitmap = source.copy(Bitmap.Config.ARGB_8888, true)
                })
            }
            frame.delay = copy.delay
            frame.selectedIndex = copy.selectedIndex
        } else {
            val model = currentFrame ?: frames.firstOrNull()
            model?.layers?.forEach { frame.layers.add(copyLayerStructure(it)) }
            if (frame.layers.isEmpty()) frame.layers.add(createLayer(frame))
            frame.selectedIndex = model?.selectedIndex ?: 0
        }
        if (frame.selectedIndex !in frame.layers.indices) frame.selectedIndex = 0
        val current = currentFrame
        frames.add(index.coerceIn(0, frames.size), frame)
        if (current != null) currentFrameIndex = frames.indexOf(current)
        isPendingSave = true
        return frame
    }

    /** Adds a last frame with one layer holding [bitmap] (drawn at 0,0 when its size differs). */
    fun addFrame(bitmap: Bitmap): Frame {
        val frame = Frame(this)
        val layerBitmap = if (bitmap.width == width && bitmap.height == height) {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            createLayerBitmap().also { Canvas(it).drawBitmap(bitmap, 0f, 0f, null) }
        }
        layerBitmap.setHasAlpha(true)
        frame.layers.add(FrameLayer(this, newLayerFileName(), frame.nextLayerName()).also {
            it.baseBitmap = layerBitmap
        })
        frame.selectedIndex = 0
        frames.add(frame)
        isPendingSave = true
        return frame
    }

    /** Moves the frame at [from] to [to]; the current frame stays the same object. */
    fun moveFrame(from: Int, to: Int) {
        if (from !in frames.indices || to !in frames.indices || from == to) return
        val current = currentFrame
        frames.add(to, frames.removeAt(from))
        if (current != null) currentFrameIndex = frames.indexOf(current)
        afterChange()
    }

    /**
     * Makes [frame] the current frame. Its selected layer follows the previous frame's (same
     * name). With [prepare] that layer's bitmap and the editing bitmaps are made ready; with
     * [notify] the [changes] listeners are told.
     */
    suspend fun selectFrame(frame: Frame, prepare: Boolean, notify: Boolean) {
        val index = frames.indexOf(frame)
        if (index < 0) return
        val previous = currentFrame
        currentFrameIndex = index
        if (previous != null && previous !== frame) frame.syncSelectionWith(previous)
        selectLayerIn(frame, null, prepare, notify)
    }

    /** Makes [frame] current and [layer] (when not null) its selected layer. */
    suspend fun selectLayer(frame: Frame, layer: FrameLayer?, prepare: Boolean) {
        val index = frames.indexOf(frame)
        if (index >= 0) currentFrameIndex = index
        selectLayerIn(frame, layer, prepare, true)
    }

    /** Makes [layer] the selected layer of [frame]. */
    suspend fun moveLayerTo(frame: Frame, layer: FrameLayer, prepare: Boolean, notify: Boolean) {
        selectLayerIn(frame, layer, prepare, notify)
    }

    /** Makes [layer] the selected layer of [frame], the one painted on, and tells the listeners. */
    suspend fun drawLayerOnCanvas(frame: Frame, layer: FrameLayer, prepare: Boolean) {
        selectLayerIn(frame, layer, prepare, true)
    }

    private suspend fun selectLayerIn(frame: Frame, layer: FrameLayer?, prepare: Boolean, notify: Boolean) {
        if (layer != null) {
            val index = frame.layers.indexOf(layer)
            if (index >= 0) frame.selectedIndex = index
        }
        if (frame.selectedIndex !in frame.layers.indices && frame.layers.isNotEmpty()) {
            frame.selectedIndex = 0
        }
        val selected = frame.selectedLayer
        if (prepare && selected != null) {
            selected.loadBitmap()
            ensureBitmaps(selected)
        }
        if (notify) changes.notifyChanged()
    }

    /**
     * Merges each listed layer (frame, index) down into the layer below it, each as one undoable
     * MergeLayerAction.
     */
    fun mergeLayers(frame: Frame, targetLayer: FrameLayer, layers: List<Pair<Frame, Int>>) {
        for ((f, index) in layers) {
            if (index < 1 || index >= f.layers.size) continue
            applyCommand(MergeLayerAction(f, f.layers[index - 1], f.layers[index]))
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Editing: the selection masks, the scratch bitmaps and the undo history.
    //
    // A layer keeps a base bitmap (its pixels before the operations in the history) and, once
    // painted on, a work bitmap (base plus those operations). The selection has the same two
    // sides: previewBitmap (drawn through backdropCanvas, with isDirty and cropBounds) is the base
    // side, selectionBitmap (drawn through previewCanvas, with maskState and selectionBounds) the
    // live one. An operation is applied with apply(project, false) to the live side; when it
    // leaves the history it is baked into the base side with apply(project, true).

    /** The selection mask as it was before the operations in the history. */
    var previewBitmap: Bitmap? = null
        private set
    var backdropCanvas: Canvas? = null
        private set

    /** The live selection mask: alpha != 0 where selected. */
    var selectionBitmap: Bitmap? = null
        private set
    var previewCanvas: Canvas? = null
        private set

    /** Project-sized scratch bitmaps for previews and masked drawing. */
    var compositeBitmap: Bitmap? = null
        private set
    var compositeCanvas: Canvas? = null
        private set
    var overlayBitmap: Bitmap? = null
        private set
    var overlayCanvas: Canvas? = null
        private set

    /** The base-side paint mask (the same bitmap as [previewBitmap]). */
    val paintMaskBitmap: Bitmap?
        get() = previewBitmap

    /** Whether the live mask selects anything (value never null). */
    val maskState = MutableLiveData(false)

    /** Whether the base-side mask selects anything. */
    var isDirty = false

    /** Bounds of the live selection (right, bottom exclusive). */
    val selectionBounds = Rect()

    /** Bounds of the base-side selection. */
    val cropBounds = Rect()

    /** Whether there is a selection, for the editor's buttons. */
    val hasSelection = EntryState(false)

    /** Told after every change of the pixels, the frames or the layers (on the main thread). */
    val changes = ChangeObservable()

    private val history = ArrayList<PaintOperation>()
    private var historyIndex = 0
    private val spareBitmaps = ArrayList<Bitmap>()
    private val srcPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
    private val exportPaint = Paint().apply { isFilterBitmap = false }

    /** A spare project-sized bitmap for a layer's work bitmap, or null when there is none. */
    fun extractLayerBitmap(): Bitmap? {
        spareBitmaps.removeAll { it.isRecycled || it.width != width || it.height != height }
        return if (spareBitmaps.isEmpty()) null else spareBitmaps.removeAt(spareBitmaps.size - 1)
    }

    /** Loads [layer]'s bitmap if needed and makes the masks and scratch bitmaps project-sized. */
    fun ensureBitmaps(layer: FrameLayer?) {
        if (layer != null && (layer.baseBitmap == null || layer.baseBitmap!!.isRecycled)) {
            layer.loadBitmapSync()
        }
        if (width <= 0 || height <= 0) return
        val composite = compositeBitmap
        if (composite != null && composite.width == width && composite.height == height) return
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            backdropCanvas = Canvas(it)
        }
        selectionBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            previewCanvas = Canvas(it)
        }
        compositeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            compositeCanvas = Canvas(it)
        }
        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            overlayCanvas = Canvas(it)
        }
        isDirty = false
        cropBounds.setEmpty()
        selectionBounds.setEmpty()
        setMaskState(false)
    }

    /** Loads the bitmap of every layer of every frame. */
    suspend fun drawAllLayers() {
        for (frame in frames) {
            for (layer in frame.layers) {
                layer.loadBitmap()
            }
        }
        renderedFrames.clear()
    }

    fun canUndo(): Boolean = historyIndex > 0

    fun canRedo(): Boolean = historyIndex < history.size

    /**
     * Applies [op] and puts it in the undo history (dropping the undone operations). An operation
     * that needs no layer of its own (requiresLayer() false) and has none gets the current
     * frame's selected layer. Its colour enters the colour history.
     */
    fun applyCommand(op: PaintOperation) {
        while (history.size > historyIndex) {
            history.removeAt(history.size - 1)
        }
        if (!op.requiresLayer() && op.frame == null) {
            op.frame = currentFrame?.selectedLayer
        }
        op.frame?.let { prepareLayer(it) }
        op.apply(this, false)
        history.add(op)
        historyIndex++
        while (history.size > MAX_HISTORY) {
            val oldest = history.removeAt(0)
            historyIndex--
            oldest.frame?.let { prepareLayer(it) }
            oldest.apply(this, true)
        }
        op.color?.let { addColorToHistory(it) }
        afterChange()
    }

    /**
     * Undoes the last applied operation. One that requires a layer undoes itself (afterApply);
     * the layers painted by the history and the live mask are then rebuilt from the base side by
     * replaying the operations still applied.
     */
    fun undo() {
        if (!canUndo()) return
        historyIndex--
        val op = history[historyIndex]
        if (op.requiresLayer()) op.afterApply(this)
        if (!op.requiresLayer() || op.frame != null) rebuildFromBase()
        afterChange()
    }

    /** Applies the last undone operation again. */
    fun redo() {
        if (!canRedo()) return
        val op = history[historyIndex]
        op.frame?.let { prepareLayer(it) }
        op.apply(this, false)
        historyIndex++
        afterChange()
    }

    private fun prepareLayer(layer: FrameLayer) {
        if (layer.baseBitmap == null || layer.baseBitmap!!.isRecycled) layer.loadBitmapSync()
        ensureBitmaps(null)
    }

    private fun rebuildFromBase() {
        val touched = LinkedHashSet<FrameLayer>()
        for (i in 0..historyIndex) {
            history.getOrNull(i)?.frame?.let { touched.add(it) }
        }
        for (layer in touched) {
            layer.workBitmap?.let { if (!it.isRecycled) spareBitmaps.add(it) }
            layer.workBitmap = null
            layer.workCanvas = null
        }
        val base = previewBitmap
        if (base != null) previewCanvas?.drawBitmap(base, 0f, 0f, srcPaint)
        selectionBounds.set(cropBounds)
        setMaskState(isDirty)
        for (i in 0 until historyIndex) {
            val op = history[i]
            if (!op.requiresLayer() || op.frame != null) {
                op.frame?.let { prepareLayer(it) }
                op.apply(this, false)
            }
        }
    }

    /**
     * Bakes the whole history into the base side (layers' work bitmaps into their bases, the live
     * mask into the base mask) and empties it.
     */
    private fun commitHistory() {
        for (i in 0 until historyIndex) {
            val op = history[i]
            if (op.requiresLayer()) op.apply(this, true)
        }
        history.clear()
        historyIndex = 0
        for (frame in frames) {
            for (layer in frame.layers) {
                layer.flushOverlay()
            }
        }
        val live = selectionBitmap
        if (live != null) backdropCanvas?.drawBitmap(live, 0f, 0f, srcPaint)
        cropBounds.set(selectionBounds)
        isDirty = maskState.value == true
    }

    private fun setMaskState(value: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            maskState.value = value
        } else {
            maskState.postValue(value)
        }
    }

    /** Sets [hasSelection] from the live mask. */
    fun updateSelection() {
        hasSelection.update(maskState.value == true)
    }

    private fun afterChange() {
        isPendingSave = true
        updateSelection()
        renderedFrames.clear()
        changes.notifyChanged()
    }

    // ---------------------------------------------------------------------------------------------
    // Clipboard.

    /** Pixels copied for pasting (the paste button). */
    var clipboardData: ClipboardData? = null

    fun hasClipboardData(): Boolean = clipboardData != null

    /** Copies the selected pixels of the current layer (the whole layer without a selection). */
    fun copySelection() {
        val picked = pick() ?: return
        clipboardData = ClipboardData(picked.bitmap, picked.bounds, false)
    }

    /**
     * Picks pixels up for the paste tool at ([x], [y]): with a selection, the selected pixels of
     * the current layer when the point lies in the selection's bounds (null otherwise); without
     * one, the whole layer, which the paste then replaces.
     */
    fun selectAt(x: Float, y: Float): ClipboardData? {
        if (maskState.value == true && !selectionBounds.contains(x.toInt(), y.toInt())) return null
        return pick()
    }

    private fun pick(): ClipboardData? {
        val layer = currentFrame?.selectedLayer ?: return null
        prepareLayer(layer)
        val source = layer.getDisplayBitmap() ?: return null
        val mask = selectionBitmap
        if (maskState.value == true && mask != null && !selectionBounds.isEmpty) {
            val bounds = Rect(selectionBounds)
            val out = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val dst = Rect(0, 0, bounds.width(), bounds.height())
            canvas.drawBitmap(source, bounds, dst, srcPaint)
            val maskPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
            canvas.drawBitmap(mask, bounds, dst, maskPaint)
            return ClipboardData(out, RectF(bounds), false)
        }
        return ClipboardData(
            source.copy(Bitmap.Config.ARGB_8888, true),
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
            true
        )
    }

    // ---------------------------------------------------------------------------------------------
    // Colour history: the colours used, most recent first.

    val colorHistory = ArrayList<Int>()

    /** Told (on the main thread) when [colorHistory] changes. */
    val colorHistoryObservable = ChangeObservable()

    /** Puts [color] first in the history (fully transparent colours are not kept). */
    fun addColorToHistory(color: Int) {
        if (Color.alpha(color) == 0) return
        val index = colorHistory.indexOf(color)
        if (index == 0) return
        if (index > 0) colorHistory.removeAt(index)
        colorHistory.add(0, color)
        while (colorHistory.size > MAX_COLOR_HISTORY) {
            colorHistory.removeAt(colorHistory.size - 1)
        }
        colorHistoryObservable.notifyChanged()
    }

    // ---------------------------------------------------------------------------------------------
    // Rendering whole frames.

    private val renderedFrames = HashMap<Frame, Bitmap>()

    /** Frame [index]'s visible layers composited (project-sized, transparent under), or null. */
    fun getFrameBitmap(index: Int): Bitmap? = renderFrame(index)

    /** The same as [getFrameBitmap]: kept until the next change. */
    fun renderFrame(index: Int): Bitmap? {
        val frame = frames.getOrNull(index) ?: return null
        renderedFrames[frame]?.let { if (!it.isRecycled) return it }
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.drawLayers(Canvas(bitmap))
        renderedFrames[frame] = bitmap
        return bitmap
    }

    /** Frame [frame] at [scale] times the project size, over the project background. */
    private fun renderScaled(frame: Frame, scale: Int, under: Int = background): Bitmap {
        val w = width * scale
        val h = height * scale
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        frame.drawLayers(canvas, exportPaint, RectF(0f, 0f, w.toFloat(), h.toFloat()))
        canvas.drawColor(under, PorterDuff.Mode.DST_OVER)
        return bitmap
    }

    /** A small picture of the first frame (at most 256 px a side), or null without frames. */
    fun createThumbnail(): Bitmap? {
        val frame = frames.firstOrNull() ?: return null
        if (width <= 0 || height <= 0) return null
        val ratio = min(1f, 256f / max(width, height))
        val w = max(1, (width * ratio).toInt())
        val h = max(1, (height * ratio).toInt())
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        frame.drawLayers(canvas, exportPaint, RectF(0f, 0f, w.toFloat(), h.toFloat()))
        canvas.drawColor(background, PorterDuff.Mode.DST_OVER)
        return bitmap
    }

    // ---------------------------------------------------------------------------------------------
    // Settings, copies and the shared project file.

    /**
     * Reads settings.json as a whole: name, ids, counters, size, background, delays, frames and
     * their layers (bitmaps are loaded later), colour history.
     */
    fun applyJson(json: JSONObject) {
        applySettings(json)
        width = json.optInt("width", width)
        height = json.optInt("height", height)
        background = json.optInt("background", background)
        frameDelay = json.optInt("frameDelay", frameDelay)
        isOpenGL = json.optBoolean("is_opengl", false)
        interpolationMode = Interpolation.values().firstOrNull {
            it.name == json.optString("interpolationValue")
        } ?: Interpolation.SMOOTH
        frames.clear()
        renderedFrames.clear()
        history.clear()
        historyIndex = 0
        val jsonFrames = json.optJSONArray("animation")
        if (jsonFrames != null) {
            for (i in 0 until jsonFrames.length()) {
                val jsonFrame = jsonFrames.optJSONObject(i) ?: continue
                frames.add(Frame(this).also { it.readJson(jsonFrame) })
            }
        }
        currentFrameIndex = json.optInt("currentFrame", 0).coerceIn(0, max(0, frames.size - 1))
        colorHistory.clear()
        json.optJSONArray("colorHistory")?.let {
            for (i in 0 until it.length()) colorHistory.add(it.optInt(i))
        }
        if (width <= 0 || height <= 0) {
            // Settings without a size: the first layer file tells it.
            val first = frames.firstOrNull()?.layers?.firstOrNull()
            if (first != null) {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(first.filePath, options)
                if (options.outWidth > 0) {
                    width = options.outWidth
                    height = options.outHeight
                }
            }
        }
        isLoaded = true
    }

    /** Reads what may change on disk while the project is loaded: name, ids, counters. */
    private fun applySettings(json: JSONObject) {
        name = json.optString("name", name)
        if (json.has("guid")) guid = json.getString("guid")
        gdriveFileId = if (json.has("gdriveFileId") && !json.isNull("gdriveFileId")) json.getString("gdriveFileId") else null
        modificationsCounter = json.optLong("modificationsCounter", modificationsCounter)
        syncedModificationsCounter = json.optLong("syncedModificationsCounter", syncedModificationsCounter)
        lastModifiedSec = json.optLong("timestamp_modified_sec", lastModifiedSec)
    }

    /**
     * Reads the name, ids and modification counters from settings.json again (frames and pixels
     * in memory are kept). Throws when the file can not be read.
     */
    suspend fun loadSettings() {
        val json = parseJson(readSettings(settingsFile))
        applySettings(json)
        isLoaded = true
    }

    /**
     * Copies the project's directory into [folder] as a new project (new guid, no Drive copy,
     * counters reset). Its name gets " (copy)" while the folder holds that name. Null on failure.
     */
    suspend fun copyProject(folder: Folder): Project? {
        return try {
            val newGuid = UUID.randomUUID().toString()
            val target = File(folder.file, newGuid)
            copyDirectory(directory, target)
            val copy = withContext(Dispatchers.IO) { Project(target) }
            copy.guid = newGuid
            var copyName = projectName
            val suffix = PMApp.getInstance()?.getString(R.string.copy) ?: "copy"
            while (folder.entries.any { it.name == copyName }) {
                copyName = "$copyName ($suffix)"
            }
            copy.name = copyName
            copy.gdriveFileId = null
            copy.modificationsCounter = 0L
            copy.syncedModificationsCounter = 0L
            copy.save()
            copy
        } catch (e: Exception) {
            Log.e(TAG, "copyProject error: ${e.message}")
            null
        }
    }

    /** Writes the project (settings.json and every layer's PNG) into [out] as a zip. */
    private suspend fun writeProjectZip(out: ZipOutputStream) {
        out.putNextEntry(ZipEntry("settings.json"))
        out.write(toJson().toString(4).toByteArray(Charsets.UTF_8))
        out.closeEntry()
        for (frame in frames) {
            for (layer in frame.layers) {
                layer.loadBitmap()
            }
            frame.writeToZip(out)
        }
    }

    /**
     * Writes the project as a shareable project file (a zip of its directory's content) into the
     * app's cache, and returns it.
     */
    suspend fun saveToCache(context: Context): File {
        return withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "shared")
            dir.mkdirs()
            val file = File(dir, fileNameOf(projectName) + ".pixelmotion")
            ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { out ->
                writeProjectZip(out)
            }
            file
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Resize.

    /**
     * Gives every layer of every frame the size [newWidth] x [newHeight]: with [scale] the pixels
     * are scaled ([filter]: bilinear), otherwise the old picture is placed at ([x], [y]). The undo
     * history is baked in first and the selection is cleared; the resize itself is not undoable.
     */
    suspend fun resize(newWidth: Int, newHeight: Int, scale: Boolean, filter: Boolean, x: Int, y: Int) {
        if (newWidth <= 0 || newHeight <= 0) return
        commitHistory()
        drawAllLayers()
        val editBuffer = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
        val editCanvas = Canvas(editBuffer)
        for (frame in frames) {
            for (layer in frame.layers) {
                layer.resizeBase(editBuffer, editCanvas, newWidth, newHeight, scale, filter, x, y)
            }
        }
        width = newWidth
        height = newHeight
        spareBitmaps.clear()
        compositeBitmap = null
        ensureBitmaps(currentFrame?.selectedLayer)
        afterChange()
    }

    // ---------------------------------------------------------------------------------------------
    // Export.

    enum class ExportFormat(val extension: String) {
        PNG("png"),
        GIF("gif"),
        APNG("apng"),
        MP4("mp4"),
        ZIP("zip")
    }

    /**
     * Writes the project in [format] into the app's external pictures (MP4: movies) folder and
     * returns the file: PNG the current frame, GIF and APNG the animation with each frame's delay,
     * ZIP every frame as a PNG, all [size] times the project size; MP4 the animation as a video
     * [size] pixels high. Null when there is nothing to export.
     */
    suspend fun exportFile(context: Context, format: ExportFormat, size: Int): File? {
        return withContext(Dispatchers.IO) {
            if (frames.isEmpty() || width <= 0 || height <= 0) return@withContext null
            drawAllLayers()
            // GenericFileProvider shares external-files-path (and files-path when there is none).
            val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "export")
            dir.mkdirs()
            val file = File(dir, fileNameOf(projectName) + "." + format.extension)
            val scale = max(1, size)
            when (format) {
                ExportFormat.PNG -> {
                    val bitmap = renderScaled(currentFrame ?: frames[0], scale)
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                ExportFormat.GIF -> writeGif(file, scale)
                ExportFormat.APNG -> writeApng(file, scale)
                ExportFormat.ZIP -> writeFramesZip(file, scale)
                ExportFormat.MP4 -> writeVideo(file, size)
            }
            file
        }
    }

    private fun writeGif(file: File, scale: Int) {
        val w = width * scale
        val h = height * scale
        BufferedOutputStream(FileOutputStream(file)).use { out ->
            // Loop count 0: the animation repeats forever.
            val encoder = GifEncoder(out, w, h, 0)
            val pixels = IntArray(w * h)
            // GIF keeps no alpha here: without an opaque background the frames are laid on white.
            val under = if (Color.alpha(background) == 255) background else Color.WHITE
            for (i in frames.indices) {
                renderScaled(frames[i], scale, under).getPixels(pixels, 0, w, 0, 0, w, h)
                val options = ImageOptions()
                    .setDelay(getFrameDelayAt(i).toLong(), TimeUnit.MILLISECONDS)
                    .setColorQuantizer(MedianCutQuantizer.INSTANCE)
                    .setDitherer(NearestColorDitherer.INSTANCE)
                    .setDisposalMethod(DisposalMethod.DO_NOT_DISPOSE)
                encoder.addImage(IntArray(pixels.size) { pixels[it] and 0xFFFFFF }, w, options)
            }
            encoder.finishEncoding()
        }
    }

    /** An APNG: the frames' PNG image data as IDAT (first frame) and fdAT chunks, with fcTL delays. */
    private fun writeApng(file: File, scale: Int) {
        val w = width * scale
        val h = height * scale
        BufferedOutputStream(FileOutputStream(file)).use { out ->
            out.write(PNG_SIGNATURE)
            var sequence = 0
            for (i in frames.indices) {
                val png = ByteArrayOutputStream()
                renderScaled(frames[i], scale).compress(Bitmap.CompressFormat.PNG, 100, png)
                val chunks = readPngChunks(png.toByteArray())
                if (i == 0) {
                    writePngChunk(out, "IHDR", chunks.first { it.first == "IHDR" }.second)
                    writePngChunk(out, "acTL", ByteBuffer.allocate(8).putInt(frames.size).putInt(0).array())
                }
                val delay = getFrameDelayAt(i)
                val fcTL = ByteBuffer.allocate(26)
                    .putInt(sequence++).putInt(w).putInt(h).putInt(0).putInt(0)
                    .putShort(min(delay, 65535).toShort()).putShort(1000.toShort())
                    .put(0.toByte()).put(0.toByte())
                writePngChunk(out, "fcTL", fcTL.array())
                for ((type, data) in chunks) {
                    if (type != "IDAT") continue
                    if (i == 0) {
                        writePngChunk(out, "IDAT", data)
                    } else {
                        writePngChunk(out, "fdAT", ByteBuffer.allocate(4 + data.size).putInt(sequence++).put(data).array())
                    }
                }
            }
            writePngChunk(out, "IEND", ByteArray(0))
        }
    }

    private fun writeFramesZip(file: File, scale: Int) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { out ->
            for (i in frames.indices) {
                out.putNextEntry(ZipEntry(String.format(Locale.US, "%s_%03d.png", fileNameOf(projectName), i + 1)))
                renderScaled(frames[i], scale).compress(Bitmap.CompressFormat.PNG, 100, out)
                out.closeEntry()
            }
        }
    }

    /** An MP4 [videoHeight] pixels high (width by the project's ratio, both even). */
    private fun writeVideo(file: File, videoHeight: Int) {
        val h = max(2, videoHeight - videoHeight % 2)
        var w = (h.toLong() * width / height).toInt()
        w = max(2, w - w % 2)
        // One video frame lasts the greatest common divisor of the delays (20 ms at least), so
        // every project frame lasts a whole number of video frames.
        var step = 0
        for (i in frames.indices) step = gcd(step, max(1, getFrameDelayAt(i)))
        step = step.coerceIn(20, 1000)
        val frameRate = max(1, Math.round(1000f / step))
        VideoEncoder(createFrameProvider(w, h, 1000 / frameRate), frameRate).encode(file)
    }

    // ---------------------------------------------------------------------------------------------
    // Google Drive.

    /**
     * Brings the project and its Drive file ([remoteFile], in the appDataFolder, named by the
     * guid; null when there is none) together by their modification counters: a project marked
     * for deletion is trashed there and deleted here; local changes only are uploaded (with
     * [path], the folder's relative path, and the name); remote changes only, or a project not on
     * the device yet, are downloaded; a Drive file trashed elsewhere removes an unchanged project
     * here; changes on both sides throw [SyncConflictException] (ProjectStorage.applyCloudModifications
     * settles it). syncState is SyncingState meanwhile, then SyncIdle; a failure (a conflict too)
     * is thrown, and the caller sets SyncingError.
     */
    suspend fun syncWithGDrive(drive: Drive, path: String, remoteFile: DriveFile?) {
        syncState.set(SyncingState)
        val remote = remoteFile?.takeIf { it.trashed != true }
        val localChanged = modificationsCounter != syncedModificationsCounter
        if (isMarkedForDeletion) {
            deleteFromGDrive(drive, remote)
        } else if (remote == null && remoteFile != null && gdriveFileId != null && !localChanged) {
            // Trashed on another device and not changed here: removed here too.
            isMarkedForDeletion = true
            deleteFromGDrive(drive, null)
        } else if (remote == null) {
            if (isLoaded) uploadToGDrive(drive, path, null)
        } else {
            val remoteCounter = remote.appProperties?.get("modifications")?.toLongOrNull()
                ?: syncedModificationsCounter
            val remoteChanged = remoteCounter != syncedModificationsCounter
            when {
                !isLoaded || (remoteChanged && !localChanged) -> {
                    downloadProject(drive, remote)
                    modificationsCounter = remoteCounter
                    syncedModificationsCounter = remoteCounter
                    save()
                }
                localChanged && remoteChanged -> throw SyncConflictException(remote)
                localChanged || remote.appProperties?.get("path") != path ||
                        remote.appProperties?.get("name") != projectName || gdriveFileId != remote.id ->
                    uploadToGDrive(drive, path, remote)
            }
        }
        syncState.set(SyncIdle)
    }

    /** Uploads the project file, creating the Drive file (in the appDataFolder) or updating [remote]. */
    private suspend fun uploadToGDrive(drive: Drive, path: String, remote: DriveFile?) {
        val counter = modificationsCounter
        withContext(Dispatchers.IO) {
            val zip = File.createTempFile("upload", ".zip")
            try {
                ZipOutputStream(BufferedOutputStream(FileOutputStream(zip))).use { out ->
                    writeProjectZip(out)
                }
                val metadata = DriveFile()
                    .setName(guid)
                    .setAppProperties(mapOf("path" to path, "name" to projectName, "modifications" to counter.toString()))
                createThumbnail()?.let { thumbnail ->
                    // The trash list shows this picture (thumbnailLink).
                    val png = ByteArrayOutputStream()
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png)
                    metadata.contentHints = DriveFile.ContentHints().setThumbnail(
                        DriveFile.ContentHints.Thumbnail().encodeImage(png.toByteArray()).setMimeType("image/png")
                    )
                }
                val content = FileContent("application/zip", zip)
                val uploaded = if (remote == null) {
                    drive.files().create(metadata.setParents(listOf("appDataFolder")), content)
                        .setFields("id").execute()
                } else {
                    drive.files().update(remote.id, metadata, content).setFields("id").execute()
                }
                gdriveFileId = uploaded.id
            } catch (e: GoogleJsonResponseException) {
                Log.e(TAG, "uploadToGDrive error: ${e.details}")
                throw SyncException("Unable to upload file: ${e.details}")
            } finally {
                zip.delete()
            }
        }
        syncedModificationsCounter = counter
        save()
    }

    init {
        // A directory holding settings.json is read at once; a file that can not be read throws.
        if (settingsFile.exists()) {
            applyJson(JSONObject(settingsFile.readText(Charsets.UTF_8)))
        }
    }

    companion object {
        private val TAG = Project::class.java.simpleName
        private const val MAX_HISTORY = 30
        private const val MAX_COLOR_HISTORY = 128
        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

        /** [name] without the characters file systems refuse. */
        private fun fileNameOf(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim().ifEmpty { "project" }

        private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

        /** The chunks (type, data) of a PNG file. */
        private fun readPngChunks(png: ByteArray): List<Pair<String, ByteArray>> {
            val chunks = ArrayList<Pair<String, ByteArray>>()
            val buffer = ByteBuffer.wrap(png)
            buffer.position(PNG_SIGNATURE.size)
            while (buffer.remaining() >= 12) {
                val length = buffer.int
                val type = ByteArray(4).also { buffer.get(it) }
                val data = ByteArray(length).also { buffer.get(it) }
                buffer.int // CRC
                chunks.add(String(type, Charsets.US_ASCII) to data)
            }
            return chunks
        }

        /** Writes a PNG chunk: length, type, data and the CRC32 of type and data. */
        private fun writePngChunk(out: OutputStream, type: String, data: ByteArray) {
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            val crc = CRC32()
            crc.update(typeBytes)
            crc.update(data)
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(typeBytes)
            out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }

        suspend fun writeProject(path: String, content: String) {
            withContext(Dispatchers.IO) {
                FileUtils.writeStringToFile(path, content)
            }
        }

        suspend fun importZip(projectDir: File, input: InputStream, name: String?): Project {
            return withContext(Dispatchers.IO) {
                val projectDirName = UUID.randomUUID().toString()
                // This shadows the parameter. The parameter is the parent folder, and this is a
                // new child named by a random UUID, so an import never overwrites an existing
                // project.
                val projectDir = java.io.File(projectDir, projectDirName)
                projectDir.mkdirs()

                ZipInputStream(BufferedInputStream(input)).use { zipInputStream ->
                    while (true) {
                        val entry = zipInputStream.nextEntry ?: break
                        val file = File(projectDir, entry.name)

                        val destDirPath = projectDir.canonicalPath
                        val destFilePath = file.canonicalPath

                        if (!destFilePath.startsWith(destDirPath)) {
                            throw IllegalStateException("Zip entry is outside of project dir").also { FileUtils.deleteRecursively(projectDir) }
                        }
                        // Entries may sit in subfolders, which are made before their files.
                        if (entry.isDirectory) { file.mkdirs(); continue }
                        file.parentFile?.mkdirs()

                        BufferedOutputStream(FileOutputStream(file)).use { zipInputStream.copyTo(it) }
                    }
                }

                // A file without settings.json is no project file: nothing of it is kept.
                if (!File(projectDir, "settings.json").exists()) {
                    FileUtils.deleteRecursively(projectDir)
                    throw IllegalStateException("Not a project file")
                }
                val project = Project(directory = projectDir).apply {
                    guid = projectDirName
                    // With no name given, the name read from the file's settings is kept (or the
                    // directory name, the UUID, if it has none).
                    this.name = name ?: projectName
                    // Sync state is reset, so the import counts as a local project with no Drive
                    // copy.
                    modificationsCounter = 0L
                    syncedModificationsCounter = 0L
                    gdriveFileId = null
                }

                project.save()

                project
            }
        }

        suspend fun updateFile(drive: Drive, folder: com.google.api.services.drive.model.File, file: com.google.api.services.drive.model.File): com.google.api.services.drive.model.File {
            return withContext(Dispatchers.IO) {
                try {
                    drive.files().update(folder.id, file).execute()
                } catch (e: GoogleJsonResponseException) {
                    Log.e(TAG, "syncWithGDrive error: ${e.details}")
                    throw SyncException("Unable to update file: ${e.details}")
                }
            }
        }

        suspend fun copyDirectory(src: File, dst: File) {
            withContext(Dispatchers.IO) {
                FileUtils.copyDirectory(src, dst)
            }
        }

        suspend fun parseJson(json: String): JSONObject {
            return withContext(Dispatchers.IO) {
                JSONObject(json)
            }
        }

        suspend fun readSettings(settingsFile: File): String {
            val content = withContext(Dispatchers.IO) {
                FileUtils.readFileToString(settingsFile.absolutePath)
            }
            return content
        }

        suspend fun loadInBackground(loader: ProjectLoader): Any? {
            return withContext(Dispatchers.IO) {
                loader.load()
            }
        }
    }
}

/** A failed step of a Google Drive sync. */
open class SyncException(message: String) : Exception(message)

/** The project changed here and on Google Drive since the last sync; [remoteFile] is the Drive side. */
class SyncConflictException(val remoteFile: DriveFile) : SyncException("Project changed on the device and on Google Drive")


/** Work that Project.loadInBackground runs on the IO dispatcher. */
fun interface ProjectLoader {
    fun load(): Any?
}
