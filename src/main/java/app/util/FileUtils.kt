package app.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * File helpers of the project storage, the splash migration and the image import. Java callers use
 * FileUtils.INSTANCE or the static methods.
 */
object FileUtils {

    /**
     * Moves every child of [src] into [dst] (created if missing), merging into folders that already
     * exist there. A child is renamed when it can be, otherwise copied and deleted. Returns true
     * only when everything was moved.
     */
    @JvmStatic
    fun moveDirectory(src: File, dst: File): Boolean {
        if (!src.isDirectory) return false
        if (!dst.isDirectory && !dst.mkdirs()) return false
        var ok = true
        for (child in src.listFiles() ?: return false) {
            val target = File(dst, child.name)
            if (child.isDirectory && target.isDirectory) {
                // Merge into the existing folder, then drop the emptied source folder.
                ok = moveDirectory(child, target) && child.delete() && ok
            } else if (target.exists()) {
                ok = false
            } else if (!child.renameTo(target)) {
                val copied = try {
                    child.copyRecursively(target, overwrite = false)
                } catch (e: IOException) {
                    false
                }
                ok = copied && deleteRecursively(child) && ok
            }
        }
        return ok
    }

    /** Writes [input] into [file] (replacing it) and closes [input]. Returns false on an I/O error. */
    @JvmStatic
    fun copyStreamToFile(input: InputStream, file: File): Boolean {
        return try {
            file.parentFile?.mkdirs()
            input.use { inp ->
                FileOutputStream(file).use { out -> inp.copyTo(out) }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /** Deletes [file] and, for a folder, everything in it. True when nothing of it is left. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean {
        if (!file.exists()) return true
        return file.deleteRecursively()
    }

    @JvmStatic
    fun writeStringToFile(path: String, content: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        // Written to a temporary file first, so a failed write leaves the old content intact.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(content, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.writeText(content, Charsets.UTF_8)
            tmp.delete()
        }
    }

    @JvmStatic
    fun readFileToString(path: String): String = File(path).readText(Charsets.UTF_8)

    /** Copies [src] with everything in it to [dst]. */
    @JvmStatic
    fun copyDirectory(src: File, dst: File) {
        if (!src.copyRecursively(dst, overwrite = true)) {
            throw IOException("Cannot copy $src to $dst")
        }
    }
}
