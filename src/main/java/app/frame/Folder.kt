/*
 * Wraps a directory as a Document that carries a marked flag, a status flag and an EntryList of
 * child Documents. fillEntries scans the directory on the IO dispatcher. It loads a subdirectory
 * holding settings.json as a Project and any other subdirectory as a Folder that fills its own
 * entries. It then swaps the sorted results into entries between beginUpdate and endUpdate. rename
 * moves the directory on disk and rereads its contents.
 */
package app.frame

import app.entries.EntryList
import app.entries.EntryState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Folder(
    private var dir: File,
) : Document {

    private var marked = false

    override val name: String
        get() = dir.name

    val status = EntryState(false)

    override val file: File
        get() = dir

    override fun isMarked() = marked

    val entries = EntryList()

    override fun setMarked(marked: Boolean) {
        this.marked = marked
    }

    override suspend fun rename(newName: String): Boolean {
        val newDir = File(dir.getParentFile(), newName)
        return if (dir.renameTo(newDir)) {
            dir = newDir
            // Status stays false until the refill below sets it true again.
            status.update(false)
            fillEntries(true)
            true
        } else false
    }

    private suspend fun collectSubfolders(
        with: Boolean
    ): ArrayList<Document> {
        val subfolders = ArrayList<Document>()
        withContext(Dispatchers.IO) {
            // A null listing leaves the result empty.
            dir.listFiles()?.forEach {
                if (it.isDirectory) {
                    // Directories holding a settings file are loaded as settings entries
                    val entry: Document? = if (it.list()
                            ?.contains("settings.json") == true
                    )
                        try {
                            Project(it, true)
                        } catch (e: Exception) {
                            // A settings folder that fails to load is skipped rather than aborting
                            // the scan.
                            e.printStackTrace()
                            null
                        }
                    else Folder(it).apply { fillEntries(true) }
                    if (entry != null) subfolders += entry
                }
            }
            subfolders.sort()
        }
        return subfolders
    }

    /** Reads the folder's items from disk, replacing the ones in [entries]. */
    suspend fun fillEntries(checkSubs: Boolean) {
        val found = collectSubfolders(checkSubs)
        entries.beginUpdate()
        entries.clear()
        entries.addAll(found)
        entries.endUpdate()
        status.update(true)
    }
}
