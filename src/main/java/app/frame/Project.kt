package app.frame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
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
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved animation. Directory with settings.json and various bitmaps.
 */
class Project(directory: File, isDownloaded: Boolean = true) {
    protected val directory = directory
    val settingsFile = File(directory, "settings.json")
    var name = ""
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

    private val projectDir: File
        get() = settingsFile.parentFile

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
    var width = 0.0f
    var height = 0.0f
        private set

    val frames = ArrayList<Frame>()
    var layers = ArrayList<FrameLayer>()

    enum class Interpolation(val askLevel: Int) {
        NONE(1),
        SMOOTH(2)
    }
    // Frame duration, ms
    var frameDelay = 500
    fun getFrameDelayAt(frameIndex: Int): Int {
        val frame = frames[frameIndex]
        // A fixedFrameDelay of 0 or less falls back to the project-wide frameDelay.
        return if (frame.fixedFrameDelay > 0) frame.fixedFrameDelay else frameDelay
    }
    var isOpenGL = false
    var interpolationMode = Interpolation.SMOOTH

    val projectName: String
        get() {
            return if (name.isNotEmpty()) name else directory.name
        }

    var thumbnail: Bitmap? = null

    suspend fun setLayerCount(count: Int) {
        // An unchanged count returns early, so the modification counter is not bumped.
        if (layers.size != count) {
            while (layers.size < count) {
                // A new layer's index is its position in the list.
                layers.add(FrameLayer(layers.size).also {
                    it.projectDir = directory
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
        val frame = Frame(directory)
        // One empty path per layer keeps bitmapPaths aligned with layers.
        for (i in layers.indices) {
            frame.bitmapPaths.add("")
        }
        // insertBefore must be in 0..frames.size.
        frames.add(insertBefore, frame)
        modified()
    }

    suspend fun removeFrame(index: Int) {
        // Removes a frame.
        if (frames.size > 1) {
            val frame = frames.removeAt(index)
            FileUtils.deleteRecursively(frame.getAbsoluteDirectory(directory))
            modified()
        }
    }

    fun getAbsoluteFrameDirectory(frameIndex: Int): File {
        // Frame folders are numbered from 1, so index 0 maps to "1".
        return File(directory, "${frameIndex + 1}")
    }

    suspend fun save() {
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
                frame.draw(canvas)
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

                    val outputStream = BufferedOutputStream(FileOutputStream(newFile))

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

                    outputStream.close()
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

    companion object {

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

                val zipInputStream = ZipInputStream(BufferedInputStream(input))

                while (true) {
                    val entry = zipInputStream.nextEntry ?: break
                    val file = File(projectDir, entry.name)

                    val destDirPath = projectDir.canonicalPath
                    val destFilePath = file.canonicalPath

                    if (!destFilePath.startsWith(destDirPath)) {
                        throw IllegalStateException("Zip entry is outside of project dir")
                    }

                    val output = BufferedOutputStream(FileOutputStream(file))
                    zipInputStream.copyTo(output)
                    output.close()
                }

                val project = Project(directory = projectDir).apply {
                    guid = projectDirName
                    // With no name given, projectName falls back to the directory name, which is
                    // the UUID, because name is still empty here.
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
