/*
 * Loads an image from an intent's stream extra or data URI, copies its bytes to a cache temp file
 * and decodes a bitmap from that file, then builds a project from it. loadFromIntent must run
 * first, because it sets tempFile, mimeType, isAnimated, the dimensions and pictureData, and
 * createProject reads all of them. Results and failures are reported through the LiveData fields
 * rather than return values. An animated GIF or APNG that was decoded at full size is handed to
 * storage as the temp file, and any other image is handed over as a bitmap copy.
 */
package com.sylador.pixelmotion.activity.importing

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import androidx.lifecycle.MutableLiveData
import app.di.BaseViewModel
import app.di.ServiceLocator
import app.frame.Project
import app.util.FileUtils
import app.util.MemoryBudget
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylador.pixelmotion.service.SyncDriveService
import com.sylador.pixelmotion.singleton.ProjectStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URL

/**
 * ViewModel for raster and animated image import.
 */
class RasterImportViewModel : BaseViewModel() {
    var sourceIntent: Intent? = null
    val pictureData = MutableLiveData<Bitmap>()
    val projectLiveData = MutableLiveData<Project>()
    val errorLiveData = MutableLiveData<Boolean>()
    val savingLiveData = MutableLiveData<Boolean>()
    /**
     * These hold the undecoded source dimensions, so they can be larger than the posted bitmap
     * when it was downsampled.
     */
    var imageWidth = 0
    var imageHeight = 0
    var fileName: String? = null

    /**
     * The file name is fixed, so each load overwrites the previous temp file; it is deleted only
     * after a project is created.
     */
    private var tempFile: File? = null
    private var mimeType: String? = null
    private var isAnimated = false

    private val projectStorage: ProjectStorage =
        ServiceLocator.resolve(ProjectStorage::class, this)

    /**
     * Load image source from intent and decode it.
     */
    fun loadFromIntent(context: Context, intent: Intent, extras: Bundle?): Job {
        // Callers can use the returned Job to wait for or cancel the load.
        return scope.launch {
            // Parse original intent
            sourceIntent = intent
            // If the extras hold no stream and the intent has no data, the launch ends
            // without posting either an error or a bitmap.
            val sourceUri: Uri = if (extras != null
                && extras.containsKey(Intent.EXTRA_STREAM)
            ) intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri
            else
                intent.data ?: return@launch

            // Any exception during opening, copying or decoding is printed and reported as an
            // error.
            try {
                // Temp file for multi-frame operations
                tempFile = File(
                    (context.externalCacheDir ?: context.cacheDir)
                        .also { it.mkdirs() },
                    "temp.dat"
                )

                // Get stream by uri
                val inputStream: InputStream? = withContext(Dispatchers.IO) {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    when (sourceUri.scheme) {
                        // These three schemes are read through the content resolver, http and
                        // https open a network stream, and any other scheme yields a null stream.
                        ContentResolver.SCHEME_ANDROID_RESOURCE, ContentResolver.SCHEME_FILE, ContentResolver.SCHEME_CONTENT ->
                            context.contentResolver.openInputStream(sourceUri)
                        "http", "https" -> URL(sourceUri.toString()).openStream()
                        else -> {
                            errorLiveData.postValue(true)
                            null
                        }
                    }
                }
                // A null or other MIME type is told apart by the file's header once it is read.
                mimeType = context.contentResolver.getType(sourceUri)
                if (sourceUri.scheme == ContentResolver.SCHEME_FILE) {
                    // Schemes other than file and content leave fileName unchanged.
                    fileName = sourceUri.lastPathSegment
                } else if (sourceUri.scheme == ContentResolver.SCHEME_CONTENT) {
                    // A shared content URI names its file through its display name.
                    fileName = context.contentResolver.query(sourceUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                }
                // fileName has already been set at this point, even though the load stops here.
                if (inputStream == null) {
                    errorLiveData.postValue(true)
                    return@launch
                }

                // Copy stream to temp file
                @Suppress("BlockingMethodInNonBlockingContext")
                val copied = withContext(Dispatchers.IO) {
                    // A false result from the copy means the temp file cannot be trusted as input,
                    // so the load stops with an error.
                    FileUtils.copyStreamToFile(inputStream, tempFile!!)
                }
                if (!copied) {
                    errorLiveData.postValue(true)
                    return@launch
                }

                // Load bitmap with memory-budget-aware sampling
                var rawWidth = 0
                var rawHeight = 0
                var sampleSize = 1
                // The decode runs in two passes: the first reads only the bounds, and the second
                // decodes pixels at the chosen sample size.
                val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    val measureBitmapOpts = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    // With inJustDecodeBounds set, no bitmap is returned; only outWidth and
                    // outHeight are filled.
                    BitmapFactory.decodeFile(tempFile!!.absolutePath, measureBitmapOpts)
                    rawWidth = measureBitmapOpts.outWidth
                    rawHeight = measureBitmapOpts.outHeight

                    // Downsample images larger than the memory budget to keep RAM bounded
                    val budget = MemoryBudget.calculateCacheSize(context)
                    // Take a budget of 2048 and a 5000x3000 source: a factor of 2 gives 2500,
                    // which is still too wide, and 3 gives 1666x1000, so sampleSize ends at 3.
                    // BitmapFactory may round this down to a power of two.
                    if (rawWidth > budget || rawHeight > budget) {
                        sampleSize = 2
                        while (rawWidth / sampleSize > budget || rawHeight / sampleSize > budget) {
                            sampleSize++
                        }
                    }

                    // The second decode yields a mutable, unscaled ARGB_8888 bitmap, reduced by
                    // the chosen sample size.
                    BitmapFactory.decodeFile(tempFile!!.absolutePath, BitmapFactory.Options().apply {
                        inMutable = true
                        inScaled = false
                        inDither = false
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                        inSampleSize = sampleSize
                        inJustDecodeBounds = false
                    })
                }

                // A null result means the file could not be decoded as an image.
                if (bitmap == null) {
                    errorLiveData.postValue(true)
                    return@launch
                }
                imageWidth = rawWidth
                imageHeight = rawHeight
                // A missing or generic type (image/png, application/octet-stream, ...) is told
                // apart by the file's own header.
                if (mimeType != "image/gif" && mimeType != "image/apng") {
                    // When the sniff finds nothing, it returns null and the resolver's type is
                    // kept.
                    mimeType = withContext(Dispatchers.IO) { sniffAnimatedType(tempFile!!) } ?: mimeType
                }
                // Only mark as animated if the source wasn't down-sampled
                isAnimated = (mimeType == "image/gif" || mimeType == "image/apng") && sampleSize == 1
                // The bitmap is posted last, so observers that react to it already see the
                // dimensions, MIME type and animation flag.
                pictureData.postValue(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                errorLiveData.postValue(true)
            }
        }
    }

    /**
     * Create a project from the loaded image data.
     * Uses [ProjectStorage] for file creation and file handling.
     */
    fun createProject(projectName: String) {
        // setValue must be called on the main thread; the work that follows runs inside the scope.
        savingLiveData.setValue(true)
        scope.launch {
            // A bitmap must already have been loaded, otherwise this throws before the try block.
            val bitmap = pictureData.value!!
            val project = try {
                if (isAnimated) {
                    // The animated path passes the decoded size together with the raw temp file
                    // and its sniffed or resolved MIME type.
                    projectStorage.createProjectFromFile(
                        projectName, bitmap.width, bitmap.height,
                        tempFile!!, mimeType!!
                    )
                } else {
                    // A mutable ARGB_8888 copy is passed, so the bitmap held in pictureData is not
                    // shared with the project.
                    projectStorage.createProjectFromBitmap(
                        projectName,
                        pictureData.value!!.copy(Bitmap.Config.ARGB_8888, true)
                    )
                }
            } catch (e: Exception) {
                // On failure the saving flag is cleared, the exception is recorded in Crashlytics
                // and the temp file is kept.
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                savingLiveData.postValue(false)
                errorLiveData.postValue(true)
                return@launch
            }
            // Cleanup and sync run only after the project was created.
            tempFile?.delete()
            SyncDriveService.enqueueProjectSync(project)
            projectLiveData.postValue(project)
        }
    }

    /** "image/gif" for a GIF, "image/apng" for a PNG with an acTL chunk before its image data, else null. */
    private fun sniffAnimatedType(file: File): String? {
        // Only the first 64 KiB are examined, which is enough for the signature and the leading
        // chunks.
        val buffer = ByteArray(64 * 1024)
        val read = file.inputStream().use { input ->
            var total = 0
            // read may return fewer bytes than requested, so reading continues until the buffer is
            // full or the stream ends.
            while (total < buffer.size) {
                val n = input.read(buffer, total, buffer.size - total)
                if (n < 0) break
                total += n
            }
            total
        }
        val head = buffer.copyOf(read)
        // Only the first four bytes are compared, although six are required.
        if (head.size >= 6 && String(head, 0, 4, Charsets.US_ASCII) == "GIF8") return "image/gif"
        // Bytes 1 to 3 must spell PNG; the walk then starts after the 8-byte signature.
        if (head.size < 8 || head[1] != 'P'.code.toByte() || head[2] != 'N'.code.toByte() || head[3] != 'G'.code.toByte()) return null
        var pos = 8
        // Each chunk holds a 4-byte big-endian length, a 4-byte type, its data and a 4-byte CRC,
        // hence the step of 12 + length; an IHDR of length 13 at position 8 moves the walk to 33.
        while (pos + 8 <= head.size) {
            val length = ((head[pos].toInt() and 0xff) shl 24) or ((head[pos + 1].toInt() and 0xff) shl 16) or
                ((head[pos + 2].toInt() and 0xff) shl 8) or (head[pos + 3].toInt() and 0xff)
            when (String(head, pos + 4, 4, Charsets.US_ASCII)) {
                "acTL" -> return "image/apng"
                "IDAT", "IEND" -> return null
            }
            // A length with its top bit set becomes negative as an Int, so the walk stops.
            if (length < 0) return null
            pos += 12 + length
        }
        // Running out of buffered bytes before reaching acTL or image data counts as not animated.
        return null
    }
}
